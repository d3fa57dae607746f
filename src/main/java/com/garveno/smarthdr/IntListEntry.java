/*
 * Pairs a label with a list of integers; the constructor leaves both fields null.
 */
package com.garveno.smarthdr;

import java.util.ArrayList;

class IntListEntry {
    String label;
    ArrayList<Integer> values;

    public IntListEntry(){
    }
}
