/*
 * Implements SatApi over the Tanca native library by forwarding each call to TSSat, in most
 * methods with the arguments unchanged. A few methods reorder, drop, convert or repeat arguments
 * to fit the native signatures. Every method is synchronized, so calls through one adapter
 * instance run one at a time.
 */
package sat.manufactor.tanca;

import sat.SatApi;

public class TancaSatAdapter implements SatApi {
    /**
     * The field is static, so every adapter instance shares one library binding, while each
     * instance's synchronized methods lock only on that instance.
     */
    static TSSat library = TSSat.INSTANCE;

    @Override
    public synchronized String sale(int id, String accessCode, String saleData){
        return library.EnviarDadosVenda(id, accessCode, saleData);
    }
    // The Tanca library takes no activation code for this call
    @Override
    public synchronized String associateSignature(int id, String accessCode,String document,String signature){
        return library.AssociarAssinatura(id, document, signature);
    }
    /**
     * The native call expects the sub-command before the activation code, so these two are swapped
     * from the SatApi order here.
     */
    @Override
    public synchronized String activateSat(int id, String accessCode,int subCommand,String document, int stateCode){
        return library.AtivarSAT(id, subCommand, accessCode, document, stateCode);
    }

    @Override
    public synchronized String updateSoftware(int id, String accessCode){
        return library.AtualizarSoftwareSAT(id, accessCode);
    }

    @Override
    public synchronized String blockSat(int id, String accessCode){
        return library.BloquearSAT(id, accessCode);
    }

    @Override
    public synchronized String cancelLastSale(int id, String accessCode, String saleId, String cancelData){
        return library.CancelarUltimaVenda(id, accessCode, saleId, cancelData);
    }

    @Override
    public synchronized String configureNetworkInterface(int id, String accessCode,String networkConfig){
        return library.ConfigurarInterfaceDeRede(id, accessCode, networkConfig);
    }

    /**
     * The session number arrives as text and is parsed to int, so "42" becomes 42. A null or
     * non-numeric value throws NumberFormatException before the library is called.
     */
    @Override
    public synchronized String querySessionNumber(int id, String accessCode, String sessionNumber){
        return library.ConsultarNumeroSessao(id, accessCode, Integer.parseInt(sessionNumber));
    }

    @Override
    public synchronized String queryInfo(int id){
        return library.ConsultarSAT(id);
    }
    @Override
    public synchronized String queryOperationalStatus(int id, String accessCode){
        return library.ConsultarStatusOperacional(id, accessCode);
    }
    @Override
    public synchronized String unblockSat(int id, String accessCode){
        return library.DesbloquearSAT(id, accessCode);
    }
    @Override
    public synchronized String getLog(int id, String accessCode){
        return library.ExtrairLogs(id, accessCode);
    }

    @Override
    public synchronized String endToEndTest(int id, String accessCode,String saleData){
        return library.TesteFimAFim(id, accessCode, saleData);
    }
    /**
     * The new code is passed twice, as both the new code and its confirmation, so the library
     * always sees the two match.
     */
    @Override
    public synchronized String changeActivationCode(int id, String accessCode,int codeType, String newAccessCode){
        return library.TrocarCodigoDeAtivacao(id, accessCode, codeType, newAccessCode, newAccessCode);
    }
}
