/*
 * One machine entry with an ip, a channel list and print points. getPrintPointIds flattens the
 * nested PrintPointList into a list of id strings.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import core.model.JsonModel;
import app.system.FormatUtils;

public class Machine implements JsonModel<Machine> {

    @SerializedName("ip")
    private String ip;

    @SerializedName("channels")
    private List<String> channels;

    @SerializedName("print_points")
    private PrintPointList printPoints;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Missing channels become an empty list stored on this object, so additions stick.
     */
    public List<String> getChannels() {
        if (FormatUtils.isNull(this.channels)) {
            this.setChannels(new ArrayList<>());
        }
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }

    /**
     * Builds a fresh list on each call, so changing it does not touch the machine. Absent print
     * points give an empty list, and ids keep the order of the data list.
     */
    public List<String> getPrintPointIds() {
        if (FormatUtils.isNull(this.printPoints)) {
            return new ArrayList<>();
        }

        return this.printPoints.getData().stream().map(item -> {
            return item.getId();
        }).collect(Collectors.toList());
    }
}
