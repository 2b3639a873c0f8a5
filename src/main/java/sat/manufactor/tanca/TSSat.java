/*
 * Binds the SAT library at vendor/sat/tanca/SAT through JNA, with one Java method per native
 * function matched by name. Each method returns the library's reply as a String. TancaSatAdapter
 * reaches these functions through INSTANCE.
 */
package sat.manufactor.tanca;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TSSat extends Library {
    /**
     * The library is loaded once, when the interface is initialized. If JNA cannot find or load
     * it, that first use fails with an error and none of these methods can be called.
     */
    TSSat INSTANCE = Native.load
            ("vendor/sat/tanca/SAT",
                    TSSat.class);



    String AssociarAssinatura(int id, String document, String signature);

    String AtivarSAT(int id, int subCommand, String accessCode, String document, int stateCode);

    String AtualizarSoftwareSAT(int id, String accessCode);

    String BloquearSAT(int id, String accessCode);

    String CancelarUltimaVenda(int id, String accessCode, String saleId, String cancelData);

    String ConfigurarInterfaceDeRede(int id, String accessCode, String networkConfig);

    String ConsultarNumeroSessao(int id, String accessCode, int sessionNumber);

    String ConsultarSAT(int id);

    String ConsultarStatusOperacional(int id, String accessCode);

    String DesbloquearSAT(int id, String accessCode);

    String EnviarDadosVenda(int id, String accessCode, String saleData);

    String ExtrairLogs(int id, String accessCode);

    String TesteFimAFim(int id, String accessCode, String saleData);

    String TrocarCodigoDeAtivacao(int id, String accessCode, int codeType, String newAccessCode, String newAccessCodeConfirmation);

    String ComunicarCertificadoICPBRASIL(int id, String nr, String certificate64);


}
