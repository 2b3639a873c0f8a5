/*
 * Declares the JNA binding to the SAT library at vendor/sat/urano/SAT, mapping each Java method by
 * name to a native function. Each function returns its reply as a String, except ConfiguraPorta,
 * which returns an int. UranoSatAdapter reaches the library through INSTANCE.
 */
package sat.manufactor.urano;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The interface is package-private, so only code in this package, such as UranoSatAdapter, can
 * call the native functions directly.
 */
interface USat extends Library {
    USat INSTANCE = Native.load("vendor/sat/urano/SAT", USat.class);

    int ConfiguraPorta(String port);

    String AtivarSAT(int id, int subCommand, String accessCode, String document, int stateCode);

    String ComunicarCertificadoICPBRASIL(int id, String accessCode, String certificate64);

    String EnviarDadosVenda(int id, String accessCode, String saleData);

    String CancelarUltimaVenda(int id, String accessCode, String saleId, String cancelData);

    String ConsultarSAT(int id);

    String TesteFimAFim(int id, String accessCode, String saleData);

    String ConsultarStatusOperacional(int id, String accessCode);

    String ConsultarNumeroSessao(int id, String accessCode, int sessionNumber);

    String ConfigurarInterfaceDeRede(int id, String accessCode, String networkConfig);

    String AssociarAssinatura(int id, String nr, String document, String signature);

    String AtualizarSoftwareSAT(int id, String accessCode);

    String ExtrairLogs(int id, String accessCode);

    String BloquearSAT(int id, String accessCode);

    String DesbloquearSAT(int id, String accessCode);

    String TrocarCodigoDeAtivacao(int id, String accessCode, int codeType, String newAccessCode, String newAccessCodeConfirmation);

    String ConsultarUltimaSessaoFiscal(int id, String accessCode);
}
