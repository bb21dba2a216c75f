// Stands in for the city-picker library's province/city/district picker (not served).
package com.lljjcoder.citypickerview.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the province/city/district picker of the city-picker library (not served), under the
 * library's names that the app calls: a Builder with the start province, city and district and the
 * wheel settings, show() to show the picker and setOnCityItemClickListener to set the listener that
 * gets the chosen province, city and district. It shows three number wheels in a dialog over a small
 * built-in table.
 */
public class CityPicker {

    /** Province -> city -> districts. */
    private static final Map<String, Map<String, List<String>>> AREAS = new LinkedHashMap<>();

    static {
        add("北京市", "北京市", "东城区", "西城区", "朝阳区", "海淀区");
        add("上海市", "上海市", "黄浦区", "徐汇区", "浦东新区");
        add("广东省", "广州市", "越秀区", "天河区", "海珠区");
        add("广东省", "深圳市", "福田区", "罗湖区", "南山区", "宝安区");
        add("浙江省", "杭州市", "上城区", "西湖区");
        add("浙江省", "宁波市", "海曙区", "江北区");
    }

    private static void add(String province, String city, String... districts) {
        Map<String, List<String>> cities = AREAS.get(province);
        if (cities == null) {
            cities = new LinkedHashMap<>();
            AREAS.put(province, cities);
        }
        cities.put(city, Arrays.asList(districts));
    }

    /** Listener of the picker. */
    public interface OnCityItemClickListener {
        /** citySelected: [0] province, [1] city, [2] district. */
        void onSelected(String... citySelected);

        void onCancel();
    }

    /** Builder of the picker. */
    public static class Builder {
        private final Context context;
        private String province = "";
        private String city = "";
        private String district = "";
        private boolean provinceCyclic = true;
        private boolean cityCyclic = true;
        private boolean districtCyclic = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title text colour. */
        public Builder titleTextColor(String color) {
            return this;
        }

        /** Background colour of the pop-up. */
        public Builder backgroundPop(int color) {
            return this;
        }

        /** Whether the province wheel wraps around. */
        public Builder provinceCyclic(boolean cyclic) {
            provinceCyclic = cyclic;
            return this;
        }

        /** Start province. */
        public Builder province(String province) {
            this.province = province;
            return this;
        }

        /** Text colour of the wheels. */
        public Builder textColor(int color) {
            return this;
        }

        /** Whether the city wheel wraps around. */
        public Builder cityCyclic(boolean cyclic) {
            cityCyclic = cyclic;
            return this;
        }

        /** Text size of the wheels. */
        public Builder textSize(int size) {
            return this;
        }

        /** Start city. */
        public Builder city(String city) {
            this.city = city;
            return this;
        }

        /** Whether the district wheel wraps around. */
        public Builder districtCyclic(boolean cyclic) {
            districtCyclic = cyclic;
            return this;
        }

        /** Start district. */
        public Builder district(String district) {
            this.district = district;
            return this;
        }

        /** Number of visible items. */
        public Builder visibleItemsCount(int count) {
            return this;
        }

        /** Padding of an item. */
        public Builder itemPadding(int padding) {
            return this;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }

    private final Builder builder;
    private OnCityItemClickListener listener;
    private NumberPicker provinceWheel, cityWheel, districtWheel;

    private CityPicker(Builder builder) {
        this.builder = builder;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the picker at the builder's start province, city and district. */
    public void show() {
        Context context = builder.context;
        provinceWheel = new NumberPicker(context);
        cityWheel = new NumberPicker(context);
        districtWheel = new NumberPicker(context);
        List<String> provinces = new ArrayList<>(AREAS.keySet());
        fill(provinceWheel, provinces, builder.province);
        fillCities(builder.city, builder.district);
        provinceWheel.setWrapSelectorWheel(builder.provinceCyclic);
        cityWheel.setWrapSelectorWheel(builder.cityCyclic);
        districtWheel.setWrapSelectorWheel(builder.districtCyclic);
        provinceWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillCities("", "");
            }
        });
        cityWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillDistricts("");
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.addView(provinceWheel, params);
        layout.addView(cityWheel, params);
        layout.addView(districtWheel, params);

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelected(selected(provinceWheel), selected(cityWheel),
                                    selected(districtWheel));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();
    }

    private void fillCities(String city, String district) {
        Map<String, List<String>> cities = AREAS.get(selected(provinceWheel));
        fill(cityWheel, new ArrayList<>(cities.keySet()), city);
        fillDistricts(district);
    }

    private void fillDistricts(String district) {
        List<String> districts = AREAS.get(selected(provinceWheel)).get(selected(cityWheel));
        fill(districtWheel, districts, district);
    }

    /** Puts the names on the wheel and selects the given one (the first when absent). */
    private static void fill(NumberPicker wheel, List<String> names, String select) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.size() - 1);
        wheel.setDisplayedValues(names.toArray(new String[names.size()]));
        wheel.setValue(Math.max(0, names.indexOf(select)));
    }

    private static String selected(NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue()];
    }
}
