package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class ItemFilter implements Filter<ItemFilter> {

    @SerializedName("codes")
    private List<String> codes;

    public List<String> getCodes() {
        if (FormatUtils.isNull(codes))
            codes = new ArrayList<>();
        return codes;
    }
}
