/*
 * Empties the register of bought items through the shared RegisterManager instance.
 */
package com.garveno.smarthdr;

import android.content.Context;

/**
 * Clears the register of bought items left by a former install.
 */
class RegistrationCleaner {
	/**
	 * Returns true when a register file was there and has been emptied.
	 */
	static boolean clear(Context ctx) {
		RegisterManager register = RegisterManager.getInstance(ctx);

		// The && skips writing when loading fails, so a missing register file is not created here.
		return register.loadRegister() && register.createRegisterFile();
	}
}
