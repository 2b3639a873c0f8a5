package balance.urano;

import balance.toledo.SerialBalance;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UranoResponseParser extends SerialBalance {
    @Override
    protected String decodeFrame(byte[] data) {
        if (data == null) {
            return null;
        }

        String response = new String(data, StandardCharsets.UTF_8).trim();
        if (response.isEmpty()) {
            return null;
        }

        response = response.replace("*", "");

        Pattern pattern = Pattern.compile("PESO L[^k]*kg");
        Matcher matcher = pattern.matcher(response);
                    
        if (matcher.find()) {
            return matcher.group().replace(",", ".").replaceAll("[^0-9.]", "");
        }

        pattern = Pattern.compile("\\s([0-9])[^k]*kg");
        matcher = pattern.matcher(response);
        if (matcher.find()) {
            return matcher.group().replace(",", ".").replaceAll("[^0-9.]", "");
        }

        return super.decodeFrame(data);
    }
}
