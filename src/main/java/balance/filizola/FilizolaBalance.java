/*
 * Adapts the PcScale native library to IBalance: configure registers the scale and saves its
 * parameters, startConnection initialises it, and getWeight returns the library's value directly.
 */
package balance.filizola;

import balance.BalanceConfig;
import balance.IBalance;

import com.sun.jna.platform.win32.WinDef;

/**
 * Implementação da interface IBalance voltada para o hardware Filizola.
 */
public class FilizolaBalance implements IBalance {

    private PcScale scale = PcScale.instance;
    private WinDef.HWND windowHandle = new WinDef.HWND();

    @Override
    public boolean configure(BalanceConfig config) {
        // Keeps only the label's digits, so "COM3" gives 3; the && skips the save when
        // ConfiguraBalanca returns false.
        int type = Integer.parseInt(config.getLabel().replaceAll("[^0-9]", ""));

        return this.scale.ConfiguraBalanca(0, windowHandle) && this.scale.SalvaParametrosBalanca(0, 0, type, config.getBaudRate());
    }

    @Override
    public boolean startConnection(BalanceConfig config) {
        return this.scale.InicializaBalanca(0);
    }

    @Override
    public Double getWeight() {
        return this.scale.ObtemInformacao(0, 3);
    }

    @Override
    public boolean endConnection() {
        return true;
    }

}
