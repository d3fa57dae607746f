/*
 * Describes one effect entry with up to four named parameter slots, each holding a default value
 * and a step, plus a count of slots in use and a show_params flag. The default constructor leaves
 * every slot blank, with empty names and -1 numbers. The copy constructor copies every field one
 * by one into an independent object.
 */
package com.garveno.smarthdr;

class EffectInfo {

	String name;
	String cat_name;
	/**
	 * This count is stored as given, and nothing in this class ties it to which slots are actually
	 * filled.
	 */
	int num_params_used;
	
	String param1_name;
	float param1_def_value;
	float param1_step;
	
	String param2_name;
	float param2_def_value;
	float param2_step;
	
	String param3_name;
	float param3_def_value;
	float param3_step;
	
	String param4_name;
	float param4_def_value;
	float param4_step;
	
	boolean show_params;
	
	public EffectInfo() {
		name = "";
		cat_name = "";
		num_params_used = 0;
		
		param1_name = "";
		// Every unfilled slot holds -1 for both its default value and its step.
		param1_def_value = -1;
		param1_step = -1;
		
		param2_name = "";
		param2_def_value = -1;
		param2_step = -1;
		
		param3_name = "";
		param3_def_value = -1;
		param3_step = -1;
		
		param4_name = "";
		param4_def_value = -1;
		param4_step = -1;
		
		show_params = false;
	}
	
	public EffectInfo(EffectInfo eff_inf) {
		// Strings are copied and primitives copied by value, so no field is shared with the
		// source.
		name = new String(eff_inf.name);
		cat_name = new String(eff_inf.cat_name);
		num_params_used = eff_inf.num_params_used;
		
		param1_name = new String(eff_inf.param1_name);
		param1_def_value = eff_inf.param1_def_value;
		param1_step = eff_inf.param1_step;
		
		param2_name = new String(eff_inf.param2_name);
		param2_def_value = eff_inf.param2_def_value;
		param2_step = eff_inf.param2_step;
		
		param3_name = new String(eff_inf.param3_name);
		param3_def_value = eff_inf.param3_def_value;
		param3_step = eff_inf.param3_step;
		
		param4_name = new String(eff_inf.param4_name);
		param4_def_value = eff_inf.param4_def_value;
		param4_step = eff_inf.param4_step;
		
		show_params = eff_inf.show_params;
	}
}
