/*
 * Multiplies the experience dropped by a killed mob, and optionally by a killed player, by the
 * killer's stored boost. Each player's multiplier, length and start time live in a YAML file named
 * by UUID under the data folder's Players directory. The /xpb commands write or read those files,
 * and logins can set the multiplier from numeric xpb.<n> permissions. A repeating asynchronous
 * task resets boosts whose hours or minutes have elapsed. Every access goes through getPlayerF,
 * which creates the file with a zero boost first, so an unknown player reads as multiplier 0,
 * meaning no boost.
 */
package me.fenlalia.xpboost;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener{
	
	/**
	 * Registers this plugin as its own listener and writes any missing config defaults. It then
	 * optionally checks for an update and finally starts the expiry task through onStart.
	 */
	public void onEnable()
	{
		Bukkit.getPluginManager().registerEvents(this,this);
		getConfig().addDefault("OutPut To Console When Boost Runs Out", true);
		getConfig().addDefault("Limit Of Multiplier in a Boost (0 is infinite)", 0);
		getConfig().addDefault("Xp Boost Also Affect Death of Players", false);
		getConfig().addDefault("Updater.Enabled", true);
		getConfig().addDefault("Updater.Download", false);
		// copyDefaults followed by saveConfig writes only the keys absent from config.yml, so
		// values already set there keep precedence.
		getConfig().options().copyDefaults(true);
		saveConfig();
		if(getConfig().getBoolean("Updater.Enabled"))
		{
			// With Download on, a check-only Updater runs first, and a second Updater of DEFAULT
			// type is created only when that check reports UPDATE_AVAILABLE. Otherwise only the
			// availability is logged.
			if(getConfig().getBoolean("Updater.Download"))
			{
				Updater updater = new Updater(this, 76314, this.getFile(), Updater.UpdateType.NO_DOWNLOAD, true);
				if(updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
					getLogger().info("New version available! " + updater.getLatestName());
					new Updater(this, 76314, this.getFile(), Updater.UpdateType.DEFAULT, true);
				} else {
					getLogger().info("Couldn't Find An Update For xpBoost");
				}
			}
			else
			{
				Updater updater = new Updater(this, 76314, this.getFile(), Updater.UpdateType.NO_DOWNLOAD, true);
				if(updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
					getLogger().info("New version available! " + updater.getLatestName());
				} else {
					getLogger().info("Couldn't Find An Update For xpBoost");
				}
			}
		}
		onStart();
		
	}

	
	
	/**
	 * Handles /xpb by the label used, and every path returns true. Admin subcommands need op
	 * status, the xpb.admin permission and a per-action permission. A sender failing those checks
	 * gets no reply.
	 */
	public boolean onCommand(CommandSender sender,Command cmd,String label,String[] args)
	{
		if (label.equalsIgnoreCase("xpb")) 
		{
			if(args.length == 0)
			{
				if(!sender.isOp())
				{
					sender.sendMessage("§4/xpb check §3Shows the player how long their boost lasts");
				}
				else
				{
					sender.sendMessage("§4/xpb admin boost <player> <multitplier> <hours> §3Set XP boost and amount of hours");
					sender.sendMessage("§4/xpb check §3Shows the player how long their boost lasts");
					sender.sendMessage("§4/xpb admin check <player> §3Check if a XP is active and, the multiplier of it, and time");
					sender.sendMessage("§4/xpb admin clear <player> §3Removes active XP boost");
				}
			}
			else
			{
				if(args[0].equalsIgnoreCase("admin"))
				{
					if(!sender.isOp() || !sender.hasPermission("xpb.admin"))
					return true;
					
					if(args.length > 1)
					{
					if(args[1].equalsIgnoreCase("boost"))
					{
						// The braceless ifs guard the whole try block, so when either fails
						// control falls through to the final return true without a message.
						if(sender.isOp() && sender.hasPermission("xpb.admin"))
						if(sender.isOp() && sender.hasPermission("xpb.admin.boost"))
						try
						{
							// Any exception in the try ends in the usage message. This covers a
							// missing argument, a non-numeric multiplier or length, or a name
							// matching no online player.
							if(!args[2].equalsIgnoreCase("ALL"))
							{
							
								final FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(Bukkit.getPlayer(args[2]).getUniqueId().toString()));
								// A limit of 0 disables this check. With a limit of 5, a
								// multiplier of 7 is refused and nothing is saved.
								if(Integer.parseInt(args[3]) > getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") && getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") != 0)
								{
									sender.sendMessage("§3Invalid Amount, Maxium Boost is §6" + getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)"));
									return true;
								}
								conf.set("Boost", Integer.parseInt(args[3]));
								// Clearing Lenght first means the bare 0 case below saves the
								// boost with no length, which the expiry task then skips.
								conf.set("Lenght", null);
								// The length argument picks the unit: "2h" stores "2h", "30m"
								// stores "30m", a bare "3" is stored as "3h", and a bare "0" means
								// infinite. parseInt normalises the number, so "02h" is stored as
								// "2h".
								if(args[4].contains("h")) 
								{
									final String	am = args[4].replace("h", "");
									conf.set("Lenght",Integer.parseInt(am) + "h");
									// The expiry task adds the stored length to this millisecond
									// timestamp.
									conf.set("Starting Time", System.currentTimeMillis());
								}
								else if(args[4].contains("m")) 
								{
									final String am = args[4].replace("m", "");
									conf.set("Lenght",Integer.parseInt(am) + "m");
									conf.set("Starting Time", System.currentTimeMillis());
								}
								else if(Integer.parseInt(args[4]) == 0)
								{
									sender.sendMessage("§3Setted Xp Boost For §6" + args[2] + " §3To §6" + args[3] + " §3Lenght: §6infinite");
									conf.save(getPlayerF(Bukkit.getPlayer(args[2]).getUniqueId().toString()));
									return true;
								}
								else
								{
									conf.set("Lenght",Integer.parseInt(args[4]) + "h");
									conf.set("Starting Time", System.currentTimeMillis());
								}
								conf.save(getPlayerF(Bukkit.getPlayer(args[2]).getUniqueId().toString()));
								sender.sendMessage("§3Setted Xp Boost For Player: §6" + args[2] + " §3To §6" + args[3] + " §3Lenght: §6" + args[4]);
								return true;
							}
							else
							{
								// Applies the same rules to each online player. When the
								// multiplier is above a non-zero limit, every player is skipped.
								// Unlike the single-player path, a zero hour or minute count here
								// leaves Lenght null, giving an infinite boost.
								for(Player p : Bukkit.getOnlinePlayers())
								{
								final FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(p.getUniqueId().toString()));
								if(Integer.parseInt(args[3]) <= getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") || getConfig().getInt("Limit Of Multiplier in a Boost (0 is infinite)") == 0)
								{
									conf.set("Boost", Integer.parseInt(args[3]));
									conf.set("Lenght", null);
									if(args[4].contains("h")) 
									{
										final String	am = args[4].replace("h", "");
										if(Integer.parseInt(am) != 0)
										{
											conf.set("Lenght",Integer.parseInt(am) + "h");
											conf.set("Starting Time", System.currentTimeMillis());
										}
								}
									else if(args[4].contains("m")) 
									{
										final String am = args[4].replace("m", "");
										if(Integer.parseInt(am) != 0)
										{
											conf.set("Lenght",Integer.parseInt(am) + "m");
											conf.set("Starting Time", System.currentTimeMillis());
										}
									}
									else if(Integer.parseInt(args[4]) == 0)
									{
										// This infinite case saves the file itself, reports once
										// per online player and moves on to the next player.
										sender.sendMessage("§3Setted Xp Boost For §6" + args[2] + " §3To §6" + args[3] + " §3Lenght: §6infinite");
										conf.save(getPlayerF(p.getUniqueId().toString()));
										continue;
									}
									else
									{
										conf.set("Lenght",Integer.parseInt(args[4]) + "h");
										conf.set("Starting Time", System.currentTimeMillis());
									}
								
								conf.save(getPlayerF(p.getUniqueId().toString()));
								}
								}
								sender.sendMessage("§3Setted Xp Boost For §6" + "ALL PLAYERS" + " §3To §6" + args[3] + " §3Lenght: §6" + args[4]);
								return true;
							}
						}
						catch(Exception E)
						{
							sender.sendMessage("§4Usage: /xpb admin boost <player> <multiplier> <hours>");
							return true;
						}
					}
					else if(args[1].equalsIgnoreCase("check"))
					{
						if(sender.isOp() && sender.hasPermission("xpb.admin"))
							if(sender.isOp() && sender.hasPermission("xpb.admin.check"))
						try
						{
							// Shows the stored multiplier and the raw Lenght text, which is null
							// for a boost set with length 0.
							final FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(Bukkit.getPlayer(args[2]).getUniqueId().toString()));
							sender.sendMessage("§3Player: §6" + args[2] + " §3 Has A Boost Multiplier Of: §6" + conf.getInt("Boost") + " §3Set: §5" + conf.getString("Lenght"));
							return true;
						}
						catch(Exception E)
						{
							sender.sendMessage("§4Usage: /xpb admin check <player>");
							return true;
						}
					}
					else if(args[1].equalsIgnoreCase("clear"))
					{
						if(!sender.isOp() || !sender.hasPermission("xpb.admin"))
						return true;
						if(sender.isOp() && sender.hasPermission("xpb.admin.clear"))
						try
						{
							// Writes the same zeroed values the expiry task writes, so a cleared
							// file looks like an expired one. A failed save is ignored, but the
							// confirmation is still sent.
							FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(Bukkit.getPlayer(args[2]).getUniqueId().toString()));
							conf.set("Boost", 0);
							conf.set("Lenght",0);
							conf.set("Starting Time", 0);
							try {
								conf.save(getPlayerF(Bukkit.getPlayer(args[2]).getUniqueId().toString()));
							} catch (IOException e) {
							}
							sender.sendMessage("§3Cleared The XP Boost Of Player: " + args[2]);
						}
						catch(Exception E)
						{
							sender.sendMessage("§4Usage: /xpb admin clear <player>");
						}
					}
					else if(args[1].equalsIgnoreCase("help"))
					{
						if(!sender.isOp() || !sender.hasPermission("xpb.admin"))
						return true;
						if(sender.isOp() && sender.hasPermission("xpb.admin.help"))
						{
							sender.sendMessage("§4/xpb admin boost <player> <multitplier> <hours> §3Set XP boost and amount of hours, if no amount of hours is given boost will be infinite");
							sender.sendMessage("§4/xpb check §3Shows the player how long their boost lasts");
							sender.sendMessage("§4/xpb admin check <player> §3Check if a XP is active and, the multiplier of it, and time");
							sender.sendMessage("§4/xpb admin clear <player> §3Removes active XP boost");
						}
					}
					else
					{
						sender.sendMessage("§4/xpb admin boost <player> <multitplier> <hours> §3Set XP boost and amount of hours");
						sender.sendMessage("§4/xpb check §3Shows the player how long their boost lasts");
						sender.sendMessage("§4/xpb admin check <player> §3Check if a XP is active and, the multiplier of it, and time");
						sender.sendMessage("§4/xpb admin clear <player> §3Removes active XP boost");
					}
				}
				}
				else if(args[0].equalsIgnoreCase("check"))
				{
					// Reads the sender's own file, so this subcommand expects a player sender.
					final Player player = (Player) sender;
					FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(player.getUniqueId().toString()));
					sender.sendMessage("§3Your Boost Will Last: §6" + conf.getString("Lenght"));
				}
				else if(args[0].equalsIgnoreCase("help"))
				{
					sender.sendMessage("§4/xpb check §3Shows the player how long their boost lasts");
				}
			}
		}
		 return true;
	}
	
	
	
	/**
	 * A missing file loads as an empty config whose Boost reads 0, so the default is added and
	 * saved, creating the file. A file with a non-zero Boost is left untouched, and save failures
	 * are ignored.
	 */
	public void createPlayerF(String name)
	{
		File file = new File(getDataFolder()+"/Players/",name+".yml");
		FileConfiguration config = YamlConfiguration.loadConfiguration(file);
	    
		if(config.getInt("Boost") == 0)
		{
			config.addDefault("Boost", 0);
			config.options().copyDefaults(true);
			try
			{
				config.save(file);
			} catch (IOException e) {
			}
			return;
		}
	}
	
	/**
	 * Returns the path only after createPlayerF has run, so a caller loading it sees at least a
	 * Boost key.
	 */
	public File getPlayerF(String name)
	{
	
		createPlayerF(name);
		return new File(getDataFolder()+"/Players/",name+".yml");
	}
	
	
	/**
	 * Multiplies a non-player entity's dropped experience by the killer's Boost; for example, 10
	 * XP with a boost of 3 drops 30. A Boost of 0 leaves the drop unchanged. Player victims return
	 * early and are left to onDeathOfPLayer.
	 */
	@EventHandler
	public void onEntityDeath(final EntityDeathEvent event)
	{
	
		if(event.getEntity() instanceof Player)
		{
			return;
		}
		if(event.getEntity().getKiller() instanceof Player)
		{
			final FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(event.getEntity().getKiller().getUniqueId().toString()));
			if(conf.getInt("Boost") != 0)
			{
				final int xp = event.getDroppedExp();
				final int boost = conf.getInt("Boost");
				event.setDroppedExp(xp*boost);
			}
		}
	}
	/**
	 * Player victims get the same multiplication only when the config option is on and the victim
	 * had a killer.
	 */
	@EventHandler
	public void onDeathOfPLayer(final PlayerDeathEvent e)
	{
		if(getConfig().getBoolean("Xp Boost Also Affect Death of Players") && e.getEntity().getKiller() != null)
		{
			final FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(e.getEntity().getKiller().getUniqueId().toString()));
			if(conf.getInt("Boost") != 0)
			{
				final int xp = e.getDroppedExp();
				final int boost = conf.getInt("Boost");
				e.setDroppedExp(xp*boost);
			}
		}
	}
	
	/**
	 * Scans the joining player's effective permissions for any containing "xpb." and parses the
	 * remaining text as the multiplier. So xpb.4 stores Boost 4, while xpb.admin fails to parse
	 * and is skipped. Only Boost is written, so an existing length and start time stay, and with
	 * several numeric nodes the last one iterated wins.
	 */
	@EventHandler
	public void onLogin(final PlayerLoginEvent e)
	{
		for(final PermissionAttachmentInfo pers : e.getPlayer().getEffectivePermissions()) 
		{
			if(pers.getPermission().contains("xpb."))
			{
				// Every matching node name, numeric or not, is broadcast to the server chat.
				Bukkit.broadcastMessage(pers.getPermission());
				final FileConfiguration conf = YamlConfiguration.loadConfiguration(getPlayerF(e.getPlayer().getUniqueId().toString()));
				try
				{
					final int boost = Integer.parseInt(pers.getPermission().replace("xpb.", ""));
					conf.set("Boost", boost);
					conf.save(getPlayerF(e.getPlayer().getUniqueId().toString()));
					
				}
				catch(Exception es){
					continue;
				}
			}
		}
	}
	
	
	
	/**
	 * Schedules the expiry check off the main thread, first after 200 ticks and then every 200
	 * ticks, which is ten seconds at the normal 20 ticks per second.
	 */
	public void onStart()
	{
		Bukkit.getScheduler().scheduleAsyncRepeatingTask(this,new Runnable()
		{
			@Override
			public void run()
			{
				final long cur = System.currentTimeMillis();
				final File fil = new File(getDataFolder()+"/Players");
				// listFiles returns null when the Players folder does not exist yet, and then this
				// run does nothing.
				final File[] files = fil.listFiles();
				if(files == null)
				{
					return;
				}
				for(final File file : files)
				{
					if(file == null)
					{
						continue;
					}
					final FileConfiguration conf = YamlConfiguration.loadConfiguration(file);
					// Any exception for a file is swallowed, so only that file is skipped. This
					// includes a null Lenght from an infinite boost or a non-numeric value.
					final String am = conf.getString("Lenght");
					try {
				if(am.contains("h"))
				{
					final String h = am.replace("h", "");
					final int as = Integer.parseInt(h);
					if(as == 0 && conf.getLong("Starting Time") == 0)
					{
						return;
					}
					// For "2h" this is 2 × 3,600,000 = 7,200,000 ms, so a boost started at time T
					// is reset once the current time reaches T + 7,200,000.
					final int hours = as*3600000;
					final long start = conf.getLong("Starting Time");
					if(cur >= start + hours)
					{
						// Expiry zeroes all three keys, after which death events leave this
						// player's kills at their normal XP.
						conf.set("Boost", 0);
						conf.set("Lenght", 0);
						conf.set("Starting Time", 0);
						try {
							conf.save(file);
						} catch (IOException e) {
						}
						if(getConfig().getBoolean("OutPut To Console When Boost Runs Out"))
						{
							final String play = file.getName();
							// The printed name is the file name, that is, the player's UUID
							// followed by .yml.
							System.out.println("BOOST ENDED OF: "+play);
						}
					}
					
				}
				else if(am.contains("m"))
				{
					final String m = am.replace("m", "");
					final int as = Integer.parseInt(m);
					if(as == 0 && conf.getLong("Starting Time") == 0)
					{
						return;
					}
					// For "30m" this is 30 × 60,000 = 1,800,000 ms after the stored start time.
					final int mins = as*60000;
					final long start = conf.getLong("Starting Time");
					if(cur >= start + mins)
					{
						conf.set("Boost", 0);
						conf.set("Lenght", 0);
						conf.set("Starting Time", 0);
						try {
							conf.save(file);
						} catch (IOException e) {
						}
						if(getConfig().getBoolean("OutPut To Console When Boost Runs Out"))
						{
							final String play = file.getName();
							System.out.println("BOOST ENDED OF: "+play);
						}
					}
					
				}
					} catch(Exception e){}
				
				}
		}
			
		},200L,200L);
					
	}
	
}
