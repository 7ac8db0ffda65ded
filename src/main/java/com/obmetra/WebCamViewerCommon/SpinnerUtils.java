package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpinnerUtils {
    /**
     * Labels and values are paired by index, so the values array needs at least as many entries as
     * labels. Numeric values that fail to parse throw, and any class other than Integer or Float
     * gets the raw string. The list is raw: callers keep the Options in lists typed as they need.
     */
    public static <Value> List loadSpinnerOptions(Context context, int configIdLabels, int configIdValues, Class<Value> clsOfValue){
        List<Option<Value>> listOptions = new ArrayList<>();
        String[] options = context.getResources().getStringArray(configIdLabels);
        String[] values = context.getResources().getStringArray(configIdValues);
        int whichOption = 0;    //index into values matching the current label
        for(String option : options){
            Object oValue;
            if (clsOfValue.equals(Integer.class)){
                oValue = Integer.valueOf(values[whichOption]);
            }else if (clsOfValue.equals(Float.class)){
                oValue = Float.valueOf(values[whichOption]);
            }else{
                oValue = values[whichOption];
            }

            listOptions.add(new Option(option, oValue));
            whichOption++;
        }
        return listOptions;
    }

    /**
     * Selects the spinner item equal to the given option.
     * @param spinnerPlacesType
     * @param option
     * @return index of the selected item, or -1 if not found
     */
    public static int selectSpinnerOption(Spinner spinnerPlacesType, Option option){
        int iOption = 0;
        int countOps = spinnerPlacesType.getCount();
        for(; iOption < countOps; iOption++) {
            // Every spinner item must be an Option, or this cast throws.
            Option optionLoop = (Option)spinnerPlacesType.getItemAtPosition(iOption);
            // Option.equals compares this item's value with the argument as given, and the first
            // match wins.
            if (optionLoop.equals(option)) {
                spinnerPlacesType.setSelection(iOption, true);
                return iOption;
            }
        }
        return -1;
    }

    public static <Value> int selectSpinnerLabel(Spinner spinnerPlacesType, String strLabel){
        int iOption = 0;
        int countOps = spinnerPlacesType.getCount();
        for(; iOption < countOps; iOption++) {
            Option optionLoop = (Option)spinnerPlacesType.getItemAtPosition(iOption);
            // The first item with an equal label wins. Item labels must be non-null.
            if (optionLoop.label.equals(strLabel)) {
                spinnerPlacesType.setSelection(iOption, true);
                return iOption;
            }
        }
        return -1;
    }

    public static <Value> int selectSpinnerValue(Spinner spinnerPlacesType, Value value){
        int iOption = 0;
        int countOps = spinnerPlacesType.getCount();
        for(; iOption < countOps; iOption++) {
            Option optionLoop = (Option)spinnerPlacesType.getItemAtPosition(iOption);
            // The first item with an equal value wins. Item values must be non-null.
            if (optionLoop.value.equals(value)) {
                spinnerPlacesType.setSelection(iOption, true);
                return iOption;
            }
        }
        return -1;
    }

    public static String getSpinnerLabel(Spinner spinner){
        Option option = (Option) spinner.getSelectedItem();
        if (option != null)
            return option.label;
        else
            return null;
    }

    public static <Value> Value getSpinnerValue(Spinner spinner){
        Option option= (Option) spinner.getSelectedItem();
        // This is an unchecked cast, so the caller's Value type must match what the options were
        // loaded with.
        if (option != null)
            return (Value) option.value;
        else
            return null;
    }
    /**
     * Linear search by label that returns null when no label matches.
     */
    public static <Value> Value getValue(List<Option<Value>> listOptions, String strLabel){
        for (Option<Value> option : listOptions){
            if (option.label.equals(strLabel)){
                return option.value;
            }
        }
        return null;
    }

    /**
     * equals and hashCode delegate to value, so value must be non-null.
     */
    public static class Option<Value> {
        public Option(String _label, Value _value){

            this.label = _label;
            this.value = _value;
        }
        public String label;
        public Value value;

        @Override
        public boolean equals(Object o) {
            if (o instanceof Option)
                return value.equals(((Option) o).value);
            return value.equals(o);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            // The label is what an ArrayAdapter displays for each item.
            return label;
        }
    }
}
