/*
 * Grants players a multiplier on the experience dropped by mobs they kill, and optionally by
 * players they kill, with an optional time limit. Each player's state lives in its own YAML file
 * under the plugin's Players folder, holding the keys Boost, Lenght and Starting Time. getPlayerF
 * creates that file on first access, and every command and handler reads or writes through it. The
 * /xpb command sets, shows or clears these values, the death handlers multiply dropped experience
 * by Boost, and a repeating background task started from onEnable resets any boost whose length
 * has passed since its start time.
 */
package me.fenlalia.xpboost;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener{
	
	/**
	 * Registers this same object as the event listener, then fills in missing config keys.
	 * copyDefaults writes only the absent keys, so values an admin already changed survive the
	 * save. The expiry task starts last, after the config it reads exists.
	 */
	public void onEnable() {
		Bukkit.getPluginManager().registerEvents(this, this);
		getConfig().addDefault("OutPut To Console When Boost Runs Out", true);
		getConfig().addDefault("Limit Of Multiplier in a Boost (0 is infinite)", 0);
		getConfig().addDefault("Xp Boost Also Affect Death of Players", false);
		getConfig().options().copyDefaults(true);
		saveConfig();
		onStart();	
	}
	 
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Matches on the alias actually typed. Anything other than xpb falls through to the final
		// return true, so Bukkit never prints its own usage text.
		if(label.equalsIgnoreCase("xpb")) {
			if(args.length == 0) {
				// Non-ops see only the self-check line, because every admin subcommand below needs
				// op status anyway.
				if(!sender.isOp()) {
					sender.sendMessage(ChatColor.DARK_RED + "/xpb check " + ChatColor.DARK_AQUA +"Shows the player how long their boost lasts");
				}else {		
					sender.sendMessage(ChatColor.DARK_RED + "/xpb admin boost <player> <multitplier> <hours> " + ChatColor.DARK_AQUA + "Set XP boost and amount of hours");
					sender.sendMessage(ChatColor.DARK_RED + "/xpb check "+ ChatColor.DARK_AQUA +"Shows the player how long their boost lasts");
					sender.sendMessage(ChatColor.DARK_RED + "/xpb admin check <player> "+ ChatColor.DARK_AQUA + "Check if a XP is active and, the multiplier of it, and time");
					sender.sendMessage(ChatColor.DARK_RED + "/xpb admin clear <player> "+ChatColor.DARK_AQUA + "Removes active XP boost");
				}
			}else {
				if(args[0].equalsIgnoreCase("admin")) {
					// The admin branch needs both op and the xpb.admin node. Each subcommand then
					// also checks its own node, and a failed check returns without any message.
					if(sender.isOp() && sender.hasPermission("xpb.admin")) {
						if(args.length > 1) {
							if(args[1].equalsIgnoreCase("boost")) {
								if(sender.isOp() && sender.hasPermission("xpb.admin") && sender.hasPermission("xpb.admin.boost")) {
									try {
										// The literal ALL, in any case, targets every online
										// player instead of one named file.
										if(!args[2].equalsIgnoreCase("ALL")) {
											FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(args[2]));
											// A limit of 0 disables the cap. With a limit of 5, a
											// multiplier of 6 is rejected here before anything is
											// written.
											if((Integer.parseInt(args[3]) > getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") )
													&& getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") != 0) {
												sender.sendMessage(ChatColor.DARK_AQUA + "Invalid Amount, Maxium Boost is " + ChatColor.GOLD + getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)"));
												return true;
											}
												conf.set("Boost", Integer.parseInt(args[3]));
												// Clearing the length first means a zero amount such
												// as 0h or 0m leaves no Lenght key. The sweep task
												// skips files without that key, so such a boost has
												// no expiry.
												conf.set("Lenght", null);
												// The duration argument accepts 2h, 30m or a bare
												// number. A bare 3 is stored as 3h, and a bare 0
												// means no time limit.
												if(args[4].contains("h")) {
													String am = args[4].replace("h", "");
													if(Integer.parseInt(am) != 0) {
														conf.set("Lenght", Integer.parseInt(am) + "h");
														conf.set("Starting Time", System.currentTimeMillis());
													}
												}else if(args[4].contains("m")){
													String am = args[4].replace("m", "");
													if(Integer.parseInt(am) != 0) {
														conf.set("Lenght", Integer.parseInt(am) + "m");
														conf.set("Starting Time", System.currentTimeMillis());
													}
												}else if(Integer.parseInt(args[4]) == 0){
													sender.sendMessage(ChatColor.DARK_AQUA + "Setted Xp Boost For " + ChatColor.GOLD + args[2] + " " + ChatColor.DARK_AQUA 
															+ "To "+ ChatColor.GOLD + args[3] + " " + ChatColor.DARK_AQUA +"Lenght: "+ ChatColor.GOLD + "infinite");
													conf.save(getPlayerF(args[2]));
													return true;
												}else {
													conf.set("Lenght", Integer.parseInt(args[4]) + "h");
													conf.set("Starting Time", System.currentTimeMillis());
												}
											conf.save(getPlayerF(args[2]));
											sender.sendMessage(ChatColor.DARK_AQUA + "Setted Xp Boost For Player: "+ ChatColor.GOLD + args[2] + " " + ChatColor.DARK_AQUA + "To "
													+ ChatColor.GOLD + args[3] + " " + ChatColor.DARK_AQUA + "Lenght: " + ChatColor.GOLD + args[4]);
											return true;
										}else {
											// This repeats the single-player rules for each online
											// player. A player whose multiplier is over a nonzero
											// limit is skipped without a message, yet the summary
											// below is sent regardless.
											for(Player p : Bukkit.getOnlinePlayers()) { 
												FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(p.getName()));
												if((Integer.parseInt(args[3]) <= getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") )
														|| getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") == 0 ) {
													 conf.set("Boost", Integer.parseInt(args[3]));
													 conf.set("Lenght", null);
													 if(args[4].contains("h")) {
															String am = args[4].replace("h", "");
															if(Integer.parseInt(am) != 0) {
																conf.set("Lenght", Integer.parseInt(am) + "h");
																conf.set("Starting Time", System.currentTimeMillis());
															}
														}else if(args[4].contains("m")){
															String am = args[4].replace("m", "");
															if(Integer.parseInt(am) != 0) {
																conf.set("Lenght", Integer.parseInt(am) + "m");
																conf.set("Starting Time", System.currentTimeMillis());
															}
														}else if(Integer.parseInt(args[4]) == 0){
															// A zero duration keeps the boost without a length
															// for this player, and the loop moves straight to
															// the next one.
															conf.save(getPlayerF(p.getName()));
															continue;
														}else {
															conf.set("Lenght", Integer.parseInt(args[4]) + "h");
															conf.set("Starting Time", System.currentTimeMillis());
														}
													conf.save(getPlayerF(p.getName()));
												}
											}
											sender.sendMessage(ChatColor.DARK_AQUA + "Setted Xp Boost For " + ChatColor.GOLD + "ALL PLAYERS " + ChatColor.DARK_AQUA + "To "
													+ ChatColor.GOLD + args[3] + " " + ChatColor.DARK_AQUA + "Lenght: " + ChatColor.GOLD + args[4]);
											return true;
										}
									}catch(Exception e) {
										sender.sendMessage(ChatColor.DARK_RED + "Usage: /xpb admin boost <player> <multiplier> <hours>");
										return true;
									}
								}else {
									return true;	
								}
							}else if(args[1].equalsIgnoreCase("check")) {
								if(sender.isOp() && sender.hasPermission("xpb.admin") && sender.hasPermission("xpb.admin.check")) {
									try {
										// This looks the name up among online players. An offline
										// name gives a null from getPlayer, and the resulting
										// exception shows the usage message instead.
										FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(Bukkit.getPlayer(args[2]).getName()));
										sender.sendMessage(ChatColor.DARK_AQUA + "Player: "+ ChatColor.GOLD + args[2] +" "+ ChatColor.DARK_AQUA + 
												" Has A Boost Multiplier Of: " + ChatColor.GOLD + conf.getInt("Boost") + " " + ChatColor.DARK_AQUA + "Setted Amount of Hours: " + ChatColor.DARK_PURPLE + conf.getString("Lenght"));
										return true;
									}catch(Exception e) {
										sender.sendMessage(ChatColor.DARK_RED + "Usage: /xpb admin check <player>");
										return true;
									}
								}else {
									return true;
								}
							}else if(args[1].equalsIgnoreCase("clear")) {
								if(sender.isOp() && sender.hasPermission("xpb.admin") && sender.hasPermission("xpb.admin.clear")) {
									try {
										FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(args[2]));
										// These are the same three reset values the expiry task
										// writes. A Lenght of 0 reads back as "0", which contains
										// neither h nor m, so the sweep ignores the file
										// afterwards.
										conf.set("Boost", 0);
										conf.set("Lenght", 0);
										conf.set("Starting Time", 0);
										try {
											conf.save(getPlayerF(args[2]));
										} catch (IOException e) {
										
										}
										sender.sendMessage(ChatColor.DARK_AQUA + "Cleared The XP Boost Of Player: " + args[2]);
									}catch(Exception e){
										sender.sendMessage(ChatColor.DARK_RED + "Usage: /xpb admin clear <player>");
									}
								}else {
									return true;
								}
							}else if(args[1].equalsIgnoreCase("help")) {
								if(sender.isOp() && sender.hasPermission("xpb.admin") && sender.hasPermission("xpb.admin.help")) {
									sender.sendMessage(ChatColor.DARK_RED + "/xpb admin boost <player> <multitplier> <hours> " + ChatColor.DARK_AQUA + "Set XP boost and amount of hours, if no amount of hours is given boost will be infinite");
									sender.sendMessage(ChatColor.DARK_RED + "/xpb check "+ ChatColor.DARK_AQUA +"Shows the player how long their boost lasts");
									sender.sendMessage(ChatColor.DARK_RED + "/xpb admin check <player> "+ ChatColor.DARK_AQUA + "Check if a XP is active and, the multiplier of it, and time");
									sender.sendMessage(ChatColor.DARK_RED + "/xpb admin clear <player> "+ChatColor.DARK_AQUA + "Removes active XP boost");
								}else {
									return true;
								}	
							}else {
								sender.sendMessage(ChatColor.DARK_RED + "/xpb admin boost <player> <multitplier> <hours> " + ChatColor.DARK_AQUA + "Set XP boost and amount of hours");
								sender.sendMessage(ChatColor.DARK_RED + "/xpb check "+ ChatColor.DARK_AQUA +"Shows the player how long their boost lasts");
								sender.sendMessage(ChatColor.DARK_RED + "/xpb admin check <player> "+ ChatColor.DARK_AQUA + "Check if a XP is active and, the multiplier of it, and time");
								sender.sendMessage(ChatColor.DARK_RED + "/xpb admin clear <player> "+ChatColor.DARK_AQUA + "Removes active XP boost");
							}
						}
					}else {
						return true;
					}
				}else if(args[0].equalsIgnoreCase("check")) {
					// This reads the sender's own file by name. Lenght is null for an infinite
					// boost, so the message then shows null.
					Player player = (Player) sender;
					FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(player.getName()));
					sender.sendMessage(ChatColor.DARK_AQUA +"Your Boost Will Last: " + ChatColor.GOLD + conf.getString("Lenght"));
				}else if(args[0].equalsIgnoreCase("help")) {
					sender.sendMessage(ChatColor.DARK_RED + "/xpb check "+ ChatColor.DARK_AQUA +"Shows the player how long their boost lasts");
				}
			}
		}
		return true;
	} 
	
	/**
	 * Loading a missing file yields an empty configuration, and getInt on the absent Boost key
	 * returns 0. The default is therefore written and saved, which creates the file. A file that
	 * already has a nonzero Boost is left untouched.
	 */
	public void createPlayerF(String name){
		File file = (new File(getDataFolder() + "/Players/", name + ".yml"));
		FileConfiguration config = YamlConfiguration.loadConfiguration(file);
		if(config.getInt("Boost") == 0) {
			config.addDefault("Boost", 0);
			config.options().copyDefaults(true);
			try {
				config.save(file);
			}catch(IOException e) {
				
			}
		return;
		}
	}
	
	/**
	 * Every lookup, including read-only ones, goes through here, so asking about any name creates
	 * that name's file.
	 */
	public File getPlayerF(String name) {
		createPlayerF(name);
		return new File(getDataFolder() + "/Players/", name + ".yml");
	}
	 
	@EventHandler 
	public void onEntityDeath(EntityDeathEvent event) {
		// PlayerDeathEvent is a subclass of EntityDeathEvent, so this handler also fires for
		// player deaths. It bows out so that those are handled only by onDeathOfPLayer and its
		// config switch.
		if(event.getEntity() instanceof Player) {
			return;
		}else {
			if(event.getEntity().getKiller() instanceof Player) {
				FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(event.getEntity().getKiller().getName()));
				// A Boost of 0 leaves the drop alone. Otherwise, for example, 5 dropped experience
				// with Boost 3 becomes 15.
				if(conf.getInt("Boost") == 0) {
				}else {
				int xp = event.getDroppedExp();
				int boost = conf.getInt("Boost");
				event.setDroppedExp(xp * boost);
				} 
			}
		}
	}
	
	@EventHandler
	public void onDeathOfPLayer(PlayerDeathEvent e) {
		// This applies only when the config switch is on and another player made the kill, using
		// the killer's file, not the victim's.
		if(getConfig().getBoolean("Xp Boost Also Affect Death of Players") && e.getEntity().getKiller() != null) {
			FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(e.getEntity().getKiller().getName()));
			if(conf.getInt("Boost") == 0) {
			}else {
				int xp = e.getDroppedExp();
				int boost = conf.getInt("Boost");
				e.setDroppedExp(xp * boost);
			}
		}
	}
	
	public void onStart() {
		// Every 10 seconds, expire timed boosts whose length has run out
		Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new Runnable()
				{
				// The task runs off the main thread. It is scheduled with a 200-tick delay and a
				// 200-tick period, and it works only on files and the console.
				public void run() {
					long cur = System.currentTimeMillis();
					File fil = new File(getDataFolder() + "/Players");
					File[] files = fil.listFiles();
					// listFiles gives null when the Players folder does not exist yet, which is
					// before any player file is made.
					if(files == null) {
						return;
					}
					for(File file : files) {
						System.out.println("IT WORKS 1");
						FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
						String am = conf.getString("Lenght");
						// A file without Lenght holds an infinite boost or none at all, so it has
						// nothing to expire.
						if(am == null) {
							continue;
						}
						if(am.contains("h")) {
							 String h = am.replace("h", "");
							 int as = Integer.parseInt(h);
							 if(as == 0 && conf.getLong("Starting Time") == 0) {
								 return;
							 }
							 // This converts hours to milliseconds: 2h gives 7,200,000 ms, so a
							 // boost started at time T expires on the first sweep at or after T
							 // plus that value.
							 int hours = as * 3600000;
							 long start = conf.getLong("Starting Time");	
							 if(cur >= start + hours) {
								 conf.set("Boost", 0);
								 conf.set("Lenght", 0);
								 conf.set("Starting Time", 0);
								 try {
									conf.save(file);
								} catch (IOException e) {
								
								}
								 // The message shows the file name, which is the player name with
								 // its .yml suffix.
								 if(getConfig().getBoolean("OutPut To Console When Boost Runs Out")) {
									 String play = file.getName();
									 System.out.println("BOOST ENDED OF: " + play);
								 }
							 }
						 }else if(am.contains("m")) {
							System.out.println("1");
							String m = am.replace("m", "");
							int as = Integer.parseInt(m);
							if(as == 0 && conf.getLong("Starting Time") == 0) {
								 return;
							 }
							System.out.println("2");
							 // Minutes become milliseconds here: 30m gives 1,800,000 ms after
							 // Starting Time.
							 int mins = as * 60000;
							 long start = conf.getLong("Starting Time");
							 if(cur >= start + mins) {
								 System.out.println("3");
								 // The boost is reset exactly as the hour branch and admin clear
								 // do, so the file is skipped on later sweeps.
								 conf.set("Boost", 0);
								 conf.set("Lenght", 0);
								 conf.set("Starting Time", 0);
								 try {
									conf.save(file);
								} catch (IOException e) {
								
								 }
								 if(getConfig().getBoolean("OutPut To Console When Boost Runs Out")) {
									 String play = file.getName();
									 System.out.println("BOOST ENDED OF: " + play);
								 }
							 }
						 }
					}
				}
				}, 200, 200);
	}
}
