package tef.ntk;

import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Structure;

/**
 * Estrutura PW_Menu da PGWebLib: os 40 textos das opções de um menu, seguidos dos 40 valores.
 * Só declara esses campos, nessa ordem: PgwebSession lê o texto da opção i em getDeclaredFields()[i]
 * e o valor em getDeclaredFields()[i + 40].
 */
public class PW_Menu extends Structure {

    public byte[] szTexto1 = new byte[41], szTexto2 = new byte[41], szTexto3 = new byte[41], szTexto4 = new byte[41], szTexto5 = new byte[41];
    public byte[] szTexto6 = new byte[41], szTexto7 = new byte[41], szTexto8 = new byte[41], szTexto9 = new byte[41], szTexto10 = new byte[41];
    public byte[] szTexto11 = new byte[41], szTexto12 = new byte[41], szTexto13 = new byte[41], szTexto14 = new byte[41], szTexto15 = new byte[41];
    public byte[] szTexto16 = new byte[41], szTexto17 = new byte[41], szTexto18 = new byte[41], szTexto19 = new byte[41], szTexto20 = new byte[41];
    public byte[] szTexto21 = new byte[41], szTexto22 = new byte[41], szTexto23 = new byte[41], szTexto24 = new byte[41], szTexto25 = new byte[41];
    public byte[] szTexto26 = new byte[41], szTexto27 = new byte[41], szTexto28 = new byte[41], szTexto29 = new byte[41], szTexto30 = new byte[41];
    public byte[] szTexto31 = new byte[41], szTexto32 = new byte[41], szTexto33 = new byte[41], szTexto34 = new byte[41], szTexto35 = new byte[41];
    public byte[] szTexto36 = new byte[41], szTexto37 = new byte[41], szTexto38 = new byte[41], szTexto39 = new byte[41], szTexto40 = new byte[41];

    public byte[] szValor1 = new byte[256], szValor2 = new byte[256], szValor3 = new byte[256], szValor4 = new byte[256], szValor5 = new byte[256];
    public byte[] szValor6 = new byte[256], szValor7 = new byte[256], szValor8 = new byte[256], szValor9 = new byte[256], szValor10 = new byte[256];
    public byte[] szValor11 = new byte[256], szValor12 = new byte[256], szValor13 = new byte[256], szValor14 = new byte[256], szValor15 = new byte[256];
    public byte[] szValor16 = new byte[256], szValor17 = new byte[256], szValor18 = new byte[256], szValor19 = new byte[256], szValor20 = new byte[256];
    public byte[] szValor21 = new byte[256], szValor22 = new byte[256], szValor23 = new byte[256], szValor24 = new byte[256], szValor25 = new byte[256];
    public byte[] szValor26 = new byte[256], szValor27 = new byte[256], szValor28 = new byte[256], szValor29 = new byte[256], szValor30 = new byte[256];
    public byte[] szValor31 = new byte[256], szValor32 = new byte[256], szValor33 = new byte[256], szValor34 = new byte[256], szValor35 = new byte[256];
    public byte[] szValor36 = new byte[256], szValor37 = new byte[256], szValor38 = new byte[256], szValor39 = new byte[256], szValor40 = new byte[256];

    @Override
    protected List<String> getFieldOrder() {
        List<String> order = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            order.add("szTexto" + i);
        }
        for (int i = 1; i <= 40; i++) {
            order.add("szValor" + i);
        }
        return order;
    }
}
