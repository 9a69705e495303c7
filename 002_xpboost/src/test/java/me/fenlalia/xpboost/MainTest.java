/*
 * Drives the xpBoost plug-in through console lines and through its update check, checking what it
 * prints, the settings and per-player YAML it writes, and what the update check fetches. A local
 * HTTP file server starts once for the class on a port the system picks, and the updater.host
 * property points the update check at it. Before each test the plugins and served folders are
 * emptied and a server is loaded, so the update check runs during start-up. Player files are named
 * by a UUID derived from the name of an online player, so each test joins a player before reading
 * that player's file.
 */
package me.fenlalia.xpboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servermods.FilesServer;

// Loads the plug-in the way the stand-in console does and types console lines at it;
// the update check asks the files stand-in on a free loopback port
public class MainTest
{
	/**
	 * Shared by all tests; its folder files/76314 holds the jars the update check sees, 76314
	 * being the id the tests pass to Updater.
	 */
	private static HttpServer files;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private Server server;
	private JavaPlugin plugin;

	@BeforeClass
	public static void startFiles() throws Exception
	{
		// Port 0 lets the system choose a free port, read back through getAddress so the property
		// names the right one.
		files = FilesServer.start(0, new File("files"));
		System.setProperty("updater.host", "http://127.0.0.1:" + files.getAddress().getPort());
	}

	@AfterClass
	public static void stopFiles()
	{
		files.stop(0);
	}

	@Before
	public void start() throws Exception
	{
		delete(new File("plugins"));
		// Emptying the served folder and recreating the id's directory means each test starts with
		// no update on offer.
		delete(new File("files"));
		new File("files/76314").mkdirs();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		load();
	}

	@After
	public void stop()
	{
		server.stop();
		System.setOut(stdout);
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for(int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * Resets the buffer first, so the returned text is only what enabling printed, update line
	 * included; it replaces the server field, so the previous server must be stopped first.
	 */
	private String load() throws Exception
	{
		out.reset();
		server = new Server();
		plugin = server.load(new File("classes"));
		return out.toString("UTF-8");
	}

	private String run(String... lines) throws Exception
	{
		out.reset();
		for(String line : lines)
		{
			server.run(line);
		}
		return out.toString("UTF-8");
	}

	private static File playerFile(String name)
	{
		// Bukkit.getPlayer returns null for a name that has not joined, so this needs the player
		// online; the UUID comes from "OfflinePlayer:" plus the name.
		return new File("plugins/xpBoost/Players/" + Bukkit.getPlayer(name).getUniqueId() + ".yml");
	}

	private static FileConfiguration player(String name)
	{
		return YamlConfiguration.loadConfiguration(playerFile(name));
	}

	@Test
	public void enableWritesTheSettings()
	{
		FileConfiguration config = YamlConfiguration.loadConfiguration(new File("plugins/xpBoost/config.yml"));
		assertEquals("true", config.getString("OutPut To Console When Boost Runs Out"));
		assertEquals("0", config.getString("Limit Of Multiplier in a Boost (0 is infinite)"));
		assertEquals("false", config.getString("Xp Boost Also Affect Death of Players"));
		assertEquals("true", config.getString("Updater.Enabled"));
		assertEquals("false", config.getString("Updater.Download"));
	}

	@Test
	public void updateCheckLogsANewerVersion() throws Exception
	{
		// The start-up load found the id's folder empty, so enable logged that no update exists.
		assertEquals("[xpBoost] Couldn't Find An Update For xpBoost\n", out.toString("UTF-8"));
		Files.write(new File("files/76314/xpBoost v2.1.jar").toPath(), new byte[] {1});
		// Stopped here because load replaces the field, and stop after the test reaches only the
		// newest server.
		server.stop();
		assertEquals("[xpBoost] New version available! xpBoost v2.1\n", load());
	}

	@Test
	public void updateDownloadPutsTheNewerFileInTheUpdateFolder() throws Exception
	{
		// Saved to disk because the next server loads config.yml afresh, and an in-memory change
		// would be lost.
		plugin.getConfig().set("Updater.Download", true);
		plugin.saveConfig();
		Files.write(new File("files/76314/xpBoost v2.1.jar").toPath(), new byte[] {1, 2});
		server.stop();
		load();
		// The file lands in plugins/update under the name of the file the plug-in was loaded from,
		// and a length of 2 shows it is the two-byte served jar.
		assertEquals(2, new File("plugins/update/classes").length());
	}

	@Test
	public void updaterFailsOrFindsNoUpdateOtherwise() throws Exception
	{
		File jar = new File("xpBoost.jar");
		// With nothing served for the id, the check gives FAIL rather than NO_UPDATE.
		assertEquals(Updater.UpdateResult.FAIL, new Updater(plugin, 76314, jar, Updater.UpdateType.NO_DOWNLOAD, false).getResult());
		Files.write(new File("files/76314/xpBoost v2.0.jar").toPath(), new byte[] {1});
		assertEquals(Updater.UpdateResult.NO_UPDATE, new Updater(plugin, 76314, jar, Updater.UpdateType.DEFAULT, false).getResult());
		// Nothing listens on loopback port 1, so the request fails; setProperty returns the old
		// host, which finally restores for later tests.
		String host = System.setProperty("updater.host", "http://127.0.0.1:1");
		try
		{
			assertEquals(Updater.UpdateResult.FAIL, new Updater(plugin, 76314, jar, Updater.UpdateType.NO_DOWNLOAD, false).getResult());
		}
		finally
		{
			System.setProperty("updater.host", host);
		}
	}

	@Test
	public void helpShowsWhatTheSenderMayUse() throws Exception
	{
		assertEquals(4, run("xpb").split("\n").length);
		assertEquals("[Alex] §4/xpb check §3Shows the player how long their boost lasts\n", run("join Alex", "as Alex xpb"));
		assertEquals("§4/xpb check §3Shows the player how long their boost lasts\n", run("xpb help"));
		assertTrue(run("xpb admin help").contains("if no amount of hours is given boost will be infinite"));
		assertEquals(run("xpb"), run("xpb admin other"));
	}

	@Test
	public void boostWritesTheOnlinePlayersFile() throws Exception
	{
		// Boosting needs an online player: Steve joins first, and Alex, who never joined, gets the
		// usage line below.
		assertEquals("§3Setted Xp Boost For Player: §6Steve §3To §62 §3Lenght: §61h\n", run("join Steve", "xpb admin boost Steve 2 1h"));
		assertEquals(2, player("Steve").getInt("Boost"));
		assertEquals("1h", player("Steve").getString("Lenght"));
		assertTrue(System.currentTimeMillis() - player("Steve").getLong("Starting Time") < 10000);
		run("xpb admin boost Steve 3 0");
		assertEquals(null, player("Steve").getString("Lenght"));
		run("xpb admin boost Steve 3 5");
		assertEquals("5h", player("Steve").getString("Lenght"));
		assertEquals("§4Usage: /xpb admin boost <player> <multiplier> <hours>\n", run("xpb admin boost Alex 2 1h"));
	}

	@Test
	public void boostOverTheLimitIsRefused() throws Exception
	{
		// Set in memory only, so the limit comes from the live configuration; 6 is refused and 5,
		// equal to the limit, is accepted.
		plugin.getConfig().set("Limit Of Multiplier in a Boost (0 is infinite)", 5);
		assertEquals("§3Invalid Amount, Maxium Boost is §65\n", run("join Steve", "xpb admin boost Steve 6 1h"));
		assertEquals(0, player("Steve").getInt("Boost"));
		run("xpb admin boost Steve 5 1h");
		assertEquals(5, player("Steve").getInt("Boost"));
	}

	@Test
	public void boostAllBoostsEveryOnlinePlayer() throws Exception
	{
		run("join Steve", "join Alex", "xpb admin boost ALL 2 1m");
		assertEquals("1m", player("Steve").getString("Lenght"));
		assertEquals(2, player("Alex").getInt("Boost"));
		run("xpb admin boost ALL 3 4");
		assertEquals("4h", player("Alex").getString("Lenght"));
		// With zero hours each online player's multiplier still changes to 3, while the length key
		// is removed.
		run("xpb admin boost ALL 3 0");
		assertEquals(3, player("Steve").getInt("Boost"));
		assertEquals(3, player("Alex").getInt("Boost"));
		assertEquals(null, player("Alex").getString("Lenght"));
	}

	@Test
	public void adminCheckShowsAnOnlinePlayersBoost() throws Exception
	{
		run("join Steve", "xpb admin boost Steve 2 1h");
		// The stored length, 1h, follows "Set:".
		assertTrue(run("xpb admin check Steve").endsWith("Has A Boost Multiplier Of: §62 §3Set: §51h\n"));
		assertEquals("§4Usage: /xpb admin check <player>\n", run("xpb admin check Alex"));
	}

	@Test
	public void clearResetsTheBoost() throws Exception
	{
		run("join Steve", "xpb admin boost Steve 2 1h", "xpb admin clear Steve");
		assertEquals(0, player("Steve").getInt("Boost"));
		// Clearing keeps the keys: the length becomes the string "0" rather than being removed.
		assertEquals("0", player("Steve").getString("Lenght"));
		assertEquals(0, player("Steve").getLong("Starting Time"));
	}

	@Test
	public void playerChecksTheirOwnBoost() throws Exception
	{
		run("join Steve", "xpb admin boost Steve 2 1h");
		assertEquals("[Steve] §3Your Boost Will Last: §61h\n", run("as Steve xpb check"));
	}

	@Test
	public void boostedKillerMultipliesAMobsXp() throws Exception
	{
		run("join Steve", "join Alex", "xpb admin boost Steve 3 1h");
		// Steve's multiplier of 3 turns the zombie's base 5 XP into 15; Alex has no boost, so 5
		// stays 5.
		assertEquals("Zombie dropped 15 XP\n", run("kill Steve Zombie 5"));
		assertEquals("Zombie dropped 5 XP\n", run("kill Alex Zombie 5"));
	}

	@Test
	public void playerDeathIsMultipliedOnlyWhenTheSettingIsOn() throws Exception
	{
		run("join Steve", "join Alex", "xpb admin boost Steve 2 1h");
		assertEquals("Alex dropped 10 XP\n", run("kill Steve Alex 10"));
		// Set in memory; the next kill doubles 10 to 20 only because the setting is read at each
		// death.
		plugin.getConfig().set("Xp Boost Also Affect Death of Players", true);
		assertEquals("Alex dropped 20 XP\n", run("kill Steve Alex 10"));
	}

	@Test(timeout = 20000)
	public void expiredBoostsEndEveryTenSeconds() throws Exception
	{
		run("join Steve", "join Alex", "xpb admin boost Steve 2 1m", "xpb admin boost Alex 2 1h");
		FileConfiguration steve = player("Steve");
		// Moving the start back 60000 ms makes the 1m boost due, while Alex's 1h boost is not.
		steve.set("Starting Time", System.currentTimeMillis() - 60000);
		steve.save(playerFile("Steve"));
		// The file name is the UUID plus .yml, so the expected message is built from playerFile;
		// the timeout ends the test if no pass reports it.
		while(!out.toString("UTF-8").contains("BOOST ENDED OF: " + playerFile("Steve").getName()))
		{
			Thread.sleep(100);
		}
		assertEquals(0, player("Steve").getInt("Boost"));
		assertEquals(2, player("Alex").getInt("Boost"));
	}

	@Test
	public void loginTakesTheBoostFromAPermission() throws Exception
	{
		// join takes permissions after the name and prints each one granted; xpb.3 alone sets a
		// multiplier of 3 at login, with no boost command.
		assertEquals("xpb.admin\nxpb.3\n", run("join Steve xpb.admin xpb.3"));
		assertEquals(3, player("Steve").getInt("Boost"));
	}
}
