/*
 * Holds an option's fixed id and per-language text, plus one mutable colour that the player sets
 * when answers are marked.
 */
package com.galridex.reader.entities;

import java.util.Map;

/**
 * One option of a question: its id, its text per language key ("def" is the default language) and
 * the colour it is shown in once solutions are marked (0 while unmarked).
 */
public class OptionsEntity {

    private final String optionId;
    private final Map<String, String> text;
    /**
     * The int default 0 stands for unmarked until setColor runs.
     */
    private int color;

    public OptionsEntity(String optionId, Map<String, String> text) {
        this.optionId = optionId;
        this.text = text;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getText(String languageKey) {
        // Falls back to the def entry when the language key is absent, and returns null if neither
        // is present. Example: {def: A, hi: B} gives B for hi and A for ta.
        return text.containsKey(languageKey) ? text.get(languageKey) : text.get("def");
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
