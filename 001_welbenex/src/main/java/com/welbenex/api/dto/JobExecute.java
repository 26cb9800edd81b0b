/*
 * Request body holding a JCL deck with parameter names and values kept in two separate lists. Each
 * add method creates its list on first use, so both getters return null until an item of that kind
 * has been added.
 */
package com.welbenex.api.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A JCL deck to submit, with the values of its substitution parameters (&NAME).
 */
public class JobExecute {
    public String deck;
    public List<String> paramNames;
    /**
     * Separate from paramNames; nothing in this class checks that the two lists have the same
     * length.
     */
    public List<String> paramValues;

    public String getDeck() {
        return deck;
    }

    public void setDeck(String deck) {
        this.deck = deck;
    }

    public List<String> getParamNames() {
        return paramNames;
    }

    public List<String> getParamValues() {
        return paramValues;
    }

    public void addParamNamesItem(String paramName) {
        if (paramNames == null) {
            paramNames = new ArrayList<>();
        }
        paramNames.add(paramName);
    }

    public void addParamValuesItem(String paramValue) {
        if (paramValues == null) {
            paramValues = new ArrayList<>();
        }
        paramValues.add(paramValue);
    }
}
