package com.garveno.smarthdr;

import java.util.ArrayList;
import java.util.Date;

/**
 * One effect's metadata plus its list of parameter sets.
 */
class EffectConfig {
    int fxId;
    String fxName, fxCatName;
    ArrayList<EffectParams> params;
    boolean enabled;
    String description;
    String author;
    String version;
    Date createdDate;
    String thumbnailPath;
    String previewPath;

    public EffectConfig(){
        fxId = -1;
        fxName = "";
        fxCatName = "";
        params = new ArrayList<EffectParams>();
        enabled = false;
        description = "";
        author = "";
        version = "";
        createdDate = new Date();
        thumbnailPath = "";
        previewPath = "";
    }

    /**
     * Deep copy: the strings, the date, the list and each EffectParams are copied, so editing the
     * copy leaves the source untouched. Every string and the date in other must be non-null.
     */
    public EffectConfig(EffectConfig other){
        this.fxId = other.fxId;
        this.fxName = new String(other.fxName);
        this.fxCatName = new String(other.fxCatName);
        this.params = new ArrayList<>();
        for (int i = 0; i < other.params.size(); i++){
            EffectParams ep = new EffectParams(other.params.get(i));
            this.params.add(ep);
        }
        this.enabled = other.enabled;
        this.description = new String(other.description);
        this.author = new String(other.author);
        this.version = new String(other.version);
        this.createdDate = new Date(other.createdDate.getTime());
        this.thumbnailPath = new String(other.thumbnailPath);
        this.previewPath = new String(other.previewPath);
    }
}
