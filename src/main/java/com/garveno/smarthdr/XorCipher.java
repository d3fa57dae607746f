/*
 * XORs each input byte with the secret's bytes, repeating the secret from its start as needed. The
 * output has the same length as the input. XOR applied twice with the same key restores the input,
 * so decrypt is the same call: 0x41 with key byte 0x01 gives 0x40, and 0x40 gives 0x41 back.
 */
package com.garveno.smarthdr;

class XorCipher {
    static public byte[] xor(byte[] input, String secret) {
        byte[] output = new byte[input.length];
        // Uses the platform default charset. The secret must yield at least one byte, or the
        // modulo below divides by zero and throws ArithmeticException.
        byte[] secret_bytes = secret.getBytes();
        int spos = 0;
        for (int pos = 0; pos < input.length; ++pos) {
            // & binds tighter than ^, so the byte is masked to 0..255 first and then XORed with
            // the key byte.
            output[pos] = (byte) (input[pos] & 0xFF ^ (int) secret_bytes[spos % secret_bytes.length]);

            ++spos;
        }
        return output;
    }

    static public byte[] decrypt(byte[] input, String secret){
        return xor(input, secret);
    }
}
