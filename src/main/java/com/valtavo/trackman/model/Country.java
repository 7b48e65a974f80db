/*
 * Server entry parsed from the cached list: a country code plus its config strings. The code is
 * normalized and passed to ResourceHelper.getDrawable, with the launcher icon as the fallback
 * argument.
 */
package com.valtavo.trackman.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quick.vpn2.R;
import com.valtavo.trackman.util.ResourceHelper;

import java.util.List;

public class Country {
    private final String countryShort;
    private final List<String> configDatas;
    public Country(String countryShort, List<String> configDatas) {
        this.countryShort = countryShort;
        this.configDatas = configDatas;
    }

    public String getCountryShort() {
        // Trimmed and lowercased, so " US " reads as us.
        return countryShort.trim().toLowerCase();
    }

    public String getConfigDatas() {
        // Only the first config string is ever returned.
        return configDatas.get(0);
    }

    public Drawable getFlag(Context context) {
        return ResourceHelper.getDrawable(context, getCountryShort(), context.getResources().getDrawable(R.mipmap.ic_launcher));
    }
}
