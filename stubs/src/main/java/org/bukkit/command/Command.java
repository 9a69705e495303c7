// Stand-in for Bukkit's Command: the command that was typed; the plug-in reads only its label.
package org.bukkit.command;

public class Command {
}
