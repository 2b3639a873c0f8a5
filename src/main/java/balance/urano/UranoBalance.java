package balance.urano;

import balance.BalanceConfig;
import balance.IBalance;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UranoBalance implements IBalance {
    static LePeso device;
    private static int modelIndex = 0;
    private BalanceConfig config;
    
    private List<Integer> getModelOrder() {
        return Arrays.asList(6, 3, 2, 1, 4, 5, 0);
    }

    static {
        loadDevice();
	}

    private static synchronized void loadDevice() {
        try {
            device = LePeso.Instance;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean openPort(String label) {
        synchronized (device) {
            return device._AbrePortaSerial(label) == 1;
        }
    }

    @Override
    public boolean startConnection(BalanceConfig config) {
        this.config = config;

        configure(config);

        return openPort(config.getLabel());
    }

    @Override
    public Double getWeight() {
        synchronized (device) {
            Double weight = null;
            
            try {
                for (int i = 0; i < 6; i++) {
                    String response = device._LePeso();

                    System.out.println(response);
                    if (response != null) {
                        response = response.trim();
                    }

                    if (response != null && !response.isEmpty()) {
                        response = response.replace("*", "");

                        // an answer made only of asterisks: try the next scale model
                        if (response.isEmpty() && modelIndex < this.getModelOrder().size() - 1) {
                            modelIndex++;
                            this.startConnection(config);
                        }
                    }

                    Pattern pattern = Pattern.compile("PESO L[^k]*kg");
                    Matcher matcher = pattern.matcher(response);
                    
                    if (matcher.find()) {
                        weight = Double.parseDouble(matcher.group().replace(",", ".").replaceAll("[^0-9.]", ""));
                    } else {
                        pattern = Pattern.compile("\\s([0-9])[^k]*kg");
                        matcher = pattern.matcher(response);
                        if (matcher.find()) {
                            weight = Double.parseDouble(matcher.group().replace(",", ".").replaceAll("[^0-9.]", ""));
                        }
                    }

                    if (weight != null) {
                        break;
                    }

                    Thread.sleep(10);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return weight;
        }
    }

    @Override
    public boolean endConnection() {
        synchronized (device) {
            return device._FechaPortaSerial() == 1;
        }
    }

    public void setModel(int index) {
        synchronized (device) {
            modelIndex = index;
            int model = this.getModelOrder().get(modelIndex);
            System.out.println("SET MODEL " + model);
            device._AlteraModeloBalanca(model);
        }
    }

    @Override
    public boolean configure(BalanceConfig config) {
        if (modelIndex >= this.getModelOrder().size()) {
            modelIndex = 0;
        }
        this.setModel(modelIndex);
        return true;
    }
}
