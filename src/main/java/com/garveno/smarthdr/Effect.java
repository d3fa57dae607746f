/*
 * Holds one effect's record: id, name, category, a list of EffectInfo parameter entries, a custom
 * flag, and authorship and text fields. The default constructor fills empty values, and the copy
 * constructor builds an independent copy for every field except the creation date.
 */
package com.garveno.smarthdr;

import java.util.ArrayList;
import java.util.Date;

class Effect {

	int id;
	String name;
	String cat_name;
	ArrayList <EffectInfo> fx_parameters;
	boolean is_custom_fx;
	String lib_version;
	String author_name;
	String author_surname;
	Date date_of_creation;
	String description;
	String notes;
	
	public Effect() {
		// Defaults are id -1, empty strings, an empty parameter list, and the moment of
		// construction as the creation date.
		id = -1;
		name = "";
		cat_name = "";
		fx_parameters = new ArrayList <EffectInfo>();
		is_custom_fx = false;
		lib_version = "";
		author_name = "";
		author_surname = "";
		date_of_creation = new Date();
		description = "";
		notes = "";
	}
	
	public Effect(Effect e) {
		id = e.id;
		name = new String(e.name);
		cat_name = new String(e.cat_name);
		fx_parameters = new ArrayList <EffectInfo>();
		// Each entry goes through EffectInfo's copy constructor, so edits to the copy's parameters
		// leave the source untouched.
		for (int i = 0; i < e.fx_parameters.size(); i++) {
			EffectInfo e_inf = new EffectInfo(e.fx_parameters.get(i));
			fx_parameters.add(e_inf);
		}
		is_custom_fx = e.is_custom_fx; 
		lib_version = new String(e.lib_version);
		author_name = new String(e.author_name);
		author_surname = new String(e.author_surname);
		// The Date reference is shared, not cloned, so mutating it through either Effect changes
		// both.
		date_of_creation = e.date_of_creation;
		description = new String(e.description);
		notes = new String(e.notes);
	}
}
