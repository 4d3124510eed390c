// Stand-in for Brigadier's parse failure (Brigadier cannot be had here; see README).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
