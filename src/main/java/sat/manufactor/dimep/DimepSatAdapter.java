/*
 * Implements SatApi by forwarding each call to the matching DSat function and returning the native
 * string as is, with no parsing or null check. Every method is synchronized on the adapter
 * instance, so calls through one instance are serialized, while the library reference is static
 * and shared across instances. Only activateSat, querySessionNumber and changeActivationCode
 * reshape their arguments; the rest pass them through in order.
 */
package sat.manufactor.dimep;

import sat.SatApi;

public class DimepSatAdapter implements SatApi {

    /**
     * Reading DSat.INSTANCE here loads the native library when this class is initialized.
     */
    static DSat library = DSat.INSTANCE;

    @Override
    public synchronized String sale(int userId, String password, String xml) {
        return library.EnviarDadosVenda(userId, password, xml);
    }

    @Override
    public synchronized String associateSignature(int userId, String password, String xml, String extra) {
        return library.AssociarAssinatura(userId, password, xml, extra);
    }

    @Override
    public synchronized String activateSat(int userId, String password, int mode, String xml, int version) {
        // Native order is session, mode, password; xml goes into the CNPJ argument and version
        // into the UF code argument.
        return library.AtivarSAT(userId, mode, password, xml, version);
    }

    @Override
    public synchronized String updateSoftware(int userId, String password) {
        return library.AtualizarSoftwareSAT(userId, password);
    }

    @Override
    public synchronized String blockSat(int userId, String password) {
        return library.BloquearSAT(userId, password);
    }

    @Override
    public synchronized String cancelLastSale(int userId, String password, String key, String cancelAuth) {
        return library.CancelarUltimaVenda(userId, password, key, cancelAuth);
    }

    @Override
    public synchronized String configureNetworkInterface(int userId, String password, String xml) {
        return library.ConfigurarInterfaceDeRede(userId, password, xml);
    }

    @Override
    public synchronized String querySessionNumber(int userId, String password, String cnpj) {
        // Integer.parseInt throws NumberFormatException before the native call for null,
        // non-numeric text or values past int range: "42" becomes 42, while "12345678901"
        // overflows and throws.
        return library.ConsultarNumeroSessao(userId, password, Integer.parseInt(cnpj));
    }

    @Override
    public synchronized String queryInfo(int userId) {
        return library.ConsultarSAT(userId);
    }

    @Override
    public synchronized String queryOperationalStatus(int userId, String password) {
        return library.ConsultarStatusOperacional(userId, password);
    }

    @Override
    public synchronized String unblockSat(int i, String password) {
        return library.DesbloquearSAT(i, password);
    }

    @Override
    public synchronized String getLog(int userId, String password) {
        return library.ExtrairLogs(userId, password);
    }

    @Override
    public synchronized String endToEndTest(int userId, String password, String xml) {
        return library.TesteFimAFim(userId, password, xml);
    }

    @Override
    public synchronized String changeActivationCode(int userId, String password, int mode, String newPassword) {
        // newPassword fills both the new-code and confirmation arguments, so they always match.
        return library.TrocarCodigoDeAtivacao(userId, password, mode, newPassword, newPassword);
    }
    
}
