/*
 * Filter holding company ids as strings; the getter stores a new empty list when the field is
 * null, so additions made through it persist on the filter.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class CompanyFilter implements Filter<CompanyFilter> {

    @SerializedName("company_ids")
    List<String> companyIds;

    public List<String> getCompanyIds() {
        if (FormatUtils.isNull(companyIds))
            companyIds = new ArrayList<>();
        return companyIds;
    }

}
