package tef.ntk;

import com.sun.jna.Structure;

/**
 * Estrutura PW_GetData da PGWebLib: descreve cada dado que a biblioteca pede em PW_iExecTransac.
 * Os campos seguem a ordem e os tamanhos da estrutura em C, pois ela é passada como vetor.
 */
@Structure.FieldOrder({"wIdentificador", "bTipoDeDado", "szPrompt", "bNumOpcoesMenu", "stMenu",
        "szMascaraDeCaptura", "bTiposEntradaPermitidos", "bTamanhoMinimo", "bTamanhoMaximo",
        "ulValorMinimo", "ulValorMaximo", "bOcultarDadosDigitados", "bValidacaoDado", "bAceitaNulo",
        "szValorInicial", "bTeclasDeAtalho", "szMsgValidacao", "szMsgConfirmacao", "szMsgDadoMaior",
        "szMsgDadoMenor", "bCapturarDataVencCartao", "ulTipoEntradaCartao", "bItemInicial",
        "bNumeroCapturas", "szMsgPrevia", "bTipoEntradaCodigoBarras", "bOmiteMsgAlerta",
        "bIniciaPelaEsquerda", "bNotificarCancelamento"})
public class PW_GetData extends Structure {

    public short wIdentificador;
    public byte bTipoDeDado;
    public byte[] szPrompt = new byte[84];
    public byte bNumOpcoesMenu;
    public PW_Menu stMenu;
    public byte[] szMascaraDeCaptura = new byte[41];
    public byte bTiposEntradaPermitidos;
    public byte bTamanhoMinimo;
    public byte bTamanhoMaximo;
    public int ulValorMinimo;
    public int ulValorMaximo;
    public byte bOcultarDadosDigitados;
    public byte bValidacaoDado;
    public byte bAceitaNulo;
    public byte[] szValorInicial = new byte[41];
    public byte bTeclasDeAtalho;
    public byte[] szMsgValidacao = new byte[84];
    public byte[] szMsgConfirmacao = new byte[84];
    public byte[] szMsgDadoMaior = new byte[84];
    public byte[] szMsgDadoMenor = new byte[84];
    public byte bCapturarDataVencCartao;
    public int ulTipoEntradaCartao;
    public byte bItemInicial;
    public byte bNumeroCapturas;
    public byte[] szMsgPrevia = new byte[84];
    public byte bTipoEntradaCodigoBarras;
    public byte bOmiteMsgAlerta;
    public byte bIniciaPelaEsquerda;
    public byte bNotificarCancelamento;
}
