/*
 * Holds up to four adjustable parameter slots for an effect, each with a label and min/max bounds,
 * plus the number of slots in use and a visibility flag. The default constructor gives empty
 * strings, a count of 0, bounds of -1 and hidden. The copy constructor copies every field and
 * duplicates the strings, so every label and both names in the source must be non-null.
 */
package com.garveno.smarthdr;

class EffectParams {
    String fxName, fxCatName;
    /**
     * EffectParamsDialog reads this count to decide how many of label1 to label4 to show, in that
     * order.
     */
    int paramCount;
    String label1;
    float min1;
    float max1;
    String label2;
    float min2;
    float max2;
    String label3;
    float min3;
    float max3;
    String label4;
    float min4;
    float max4;
    boolean visible;

    public EffectParams(){
        this.fxName = "";
        this.fxCatName = "";
        this.paramCount = 0;
        this.label1 = "";
        this.min1 = -1;
        this.max1 = -1;
        this.label2 = "";
        this.min2 = -1;
        this.max2 = -1;
        this.label3 = "";
        this.min3 = -1;
        this.max3 = -1;
        this.label4 = "";
        this.min4 = -1;
        this.max4 = -1;
        visible = false;
    }

    public EffectParams(EffectParams other){
        this.fxName = new String(other.fxName);
        this.fxCatName = new String(other.fxCatName);
        this.paramCount = other.paramCount;
        this.label1 = new String(other.label1);
        this.min1 = other.min1;
        this.max1 = other.max1;
        this.label2 = new String(other.label2);
        this.min2 = other.min2;
        this.max2 = other.max2;
        this.label3 = new String(other.label3);
        this.min3 = other.min3;
        this.max3 = other.max3;
        this.label4 = new String(other.label4);
        this.min4 = other.min4;
        this.max4 = other.max4;
        this.visible = other.visible;
    }
}
