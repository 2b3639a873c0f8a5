/*
 * Device models that SatFactory reads only for ELGIN, choosing a separate adapter for LINKERII and
 * for SMARTSAT.
 */
package sat;

public enum SatModel {

    LINKER,
    LINKERII,
    SMARTSAT,

}
