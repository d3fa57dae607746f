/*
 * Builds the effect catalogue in memory: load parses each line into an EffectConfig holding one
 * EffectParams and groups effect ids by category in first-seen order. The static index helpers let
 * callers address the four numbered parameter fields by position 0 to 3. Nothing is found by
 * getCategories or getEffectConfig until load has run, and each load replaces the previous
 * catalogue.
 */
package com.garveno.smarthdr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The effect catalogue, read from the plain data file that the data set installs. One effect a
 * line: "category|effect|label:min:max|..." with up to four parameters; lines starting with '#'
 * are comments. Ids come from IdCounter, so they restart at 0 on each load.
 */
class FxManager {
    static final String catalogueFile = "effects.txt";

    /**
     * Effects in file order.
     */
    ArrayList<EffectConfig> effects = new ArrayList<EffectConfig>();
    /**
     * One entry per category label, in first-seen order, whose values hold the ids of that
     * category's effects in file order.
     */
    ArrayList<IntListEntry> categories = new ArrayList<IntListEntry>();

    /**
     * Returns false, with an empty catalogue, when the file cannot be read.
     */
    boolean load(String path) {
        // Both lists are cleared first, so a second load replaces rather than appends.
        effects.clear();
        categories.clear();
        IdCounter.resetId();
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                // Example: "Tone|Glow|Radius:0:10|Strength:0.5:2" gives category Tone, effect Glow
                // and two parameter fields.
                String[] fields = line.split("\\|");
                EffectConfig fx = new EffectConfig();
                fx.fxId = IdCounter.nextId();
                fx.fxCatName = fields[0].trim();
                fx.fxName = fields[1].trim();
                fx.enabled = true;
                EffectParams params = new EffectParams();
                params.fxName = fx.fxName;
                params.fxCatName = fx.fxCatName;
                params.visible = true;
                // Fields after the first two are parameters: a fifth or later one is ignored, and
                // a line with only two fields gets paramCount 0.
                params.paramCount = Math.min(fields.length - 2, 4);
                for (int i = 0; i < params.paramCount; i++) {
                    // Each parameter field is label:min:max; the label is trimmed and both bounds
                    // parsed as floats.
                    String[] p = fields[i + 2].split(":");
                    setParam(params, i, p[0].trim(), Float.parseFloat(p[1]), Float.parseFloat(p[2]));
                }
                fx.params.add(params);
                effects.add(fx);
                // getCategory creates a category on first sight and the id is added right away, so
                // every category holds at least one effect id.
                getCategory(fx.fxCatName).values.add(fx.fxId);
            }
            in.close();
            return true;
        } catch (IOException e) {
            AppLogger.logInfo("FxManager.load()", AppUtils.stackTraceToString(e));
            // Effects read before the failure are dropped too, so a failed load never leaves a
            // partial catalogue.
            effects.clear();
            categories.clear();
            return false;
        }
    }

    private IntListEntry getCategory(String label) {
        // Linear search by exact, case-sensitive label.
        for (IntListEntry category : categories)
            if (category.label.equals(label))
                return category;
        IntListEntry category = new IntListEntry();
        category.label = label;
        category.values = new ArrayList<Integer>();
        categories.add(category);
        return category;
    }

    ArrayList<IntListEntry> getCategories() {
        return categories;
    }

    EffectConfig getEffectConfig(int fxId) {
        // Linear search; null when no effect has this id, such as the -1 that SmartHDR uses before
        // any selection.
        for (EffectConfig fx : effects)
            if (fx.fxId == fxId)
                return fx;
        return null;
    }

    private static void setParam(EffectParams p, int index, String label, float min, float max) {
        switch (index) {
            case 0: p.label1 = label; p.min1 = min; p.max1 = max; break;
            case 1: p.label2 = label; p.min2 = min; p.max2 = max; break;
            case 2: p.label3 = label; p.min3 = min; p.max3 = max; break;
            // Index 3 and any higher index all write the fourth slot.
            default: p.label4 = label; p.min4 = min; p.max4 = max; break;
        }
    }

    static String getLabel(EffectParams p, int index) {
        // Mirrors setParam: any index of 3 or more reads the fourth slot, and the same holds for
        // getMin and getMax.
        return index == 0 ? p.label1 : index == 1 ? p.label2 : index == 2 ? p.label3 : p.label4;
    }

    static float getMin(EffectParams p, int index) {
        return index == 0 ? p.min1 : index == 1 ? p.min2 : index == 2 ? p.min3 : p.min4;
    }

    static float getMax(EffectParams p, int index) {
        return index == 0 ? p.max1 : index == 1 ? p.max2 : index == 2 ? p.max3 : p.max4;
    }
}
