/*
 * Drives the xpBoost plug-in through console lines and checks both what it prints and the YAML
 * files it leaves under plugins/xpBoost. Each test starts from an empty plugins folder and a newly
 * loaded server, with System.out sent into a buffer. The run helper sends commands and returns
 * only the text that those commands printed. The player helper reads a player's stored boost back
 * from disk by name, so every check through it needs the command to have written that file first.
 * Tests that change a setting do so on the live configuration before the command that reads it.
 */
package me.fenlalia.xpboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Loads the plug-in the way the stand-in console does and types console lines at it
public class MainTest {
	/**
	 * Collects everything printed, including player messages, which reach System.out as "[name]
	 * text"; run resets it so each call sees only its own output.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Taken when the instance is created, before start redirects System.out, so stop can put the
	 * real stream back.
	 */
	private final PrintStream stdout = System.out;
	private Server server;
	private JavaPlugin plugin;

	@Before
	public void start() throws Exception {
		// Removes the settings and player files from an earlier test, so each test sees the
		// settings written on enable and no old boosts.
		delete(new File("plugins"));
		// Autoflush makes each println reach the buffer at once, so output is readable as soon as
		// a command returns and while the timer thread writes.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		server = new Server();
		plugin = server.load(new File("classes"));
	}

	@After
	public void stop() {
		server.stop();
		System.setOut(stdout);
	}

	/**
	 * Deletes depth first; listFiles returns null for a plain or missing file, which ends the
	 * recursion, and a failed delete is ignored.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for(int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	private String run(String... lines) throws Exception {
		out.reset();
		for(String line : lines) {
			server.run(line);
		}
		return out.toString("UTF-8");
	}

	private static FileConfiguration player(String name) {
		// Player files are keyed by the name as typed; a missing or unreadable file loads as an
		// empty configuration instead of throwing.
		return YamlConfiguration.loadConfiguration(new File("plugins/xpBoost/Players/" + name + ".yml"));
	}

	@Test
	public void enableWritesTheSettings() {
		FileConfiguration config = YamlConfiguration.loadConfiguration(new File("plugins/xpBoost/config.yml"));
		assertEquals("true", config.getString("OutPut To Console When Boost Runs Out"));
		assertEquals("0", config.getString("Limit Of Multiplier in a Boost (0 is infinite)"));
		assertEquals("false", config.getString("Xp Boost Also Affect Death of Players"));
	}

	@Test
	public void helpShowsWhatTheSenderMayUse() throws Exception {
		assertEquals(4, run("xpb").split("\n").length);
		// A player with no op flag and no permissions is sent only the check line, through
		// sendMessage, hence the "[Alex] " prefix; the console sees all four lines.
		assertEquals("[Alex] §4/xpb check §3Shows the player how long their boost lasts\n", run("join Alex", "as Alex xpb"));
		assertEquals("§4/xpb check §3Shows the player how long their boost lasts\n", run("xpb help"));
		assertTrue(run("xpb admin help").contains("if no amount of hours is given boost will be infinite"));
		// An unknown admin subcommand falls back to the general help.
		assertEquals(run("xpb"), run("xpb admin other"));
	}

	@Test
	public void boostWritesThePlayerFile() throws Exception {
		assertEquals("§3Setted Xp Boost For Player: §6Steve §3To §62 §3Lenght: §61h\n", run("xpb admin boost Steve 2 1h"));
		assertEquals(2, player("Steve").getInt("Boost"));
		assertEquals("1h", player("Steve").getString("Lenght"));
		assertTrue(System.currentTimeMillis() - player("Steve").getLong("Starting Time") < 10000);
		// Zero hours means an infinite boost: the length key is removed rather than stored as "0".
		assertTrue(run("xpb admin boost Steve 3 0").endsWith("§3Lenght: §6infinite\n"));
		assertEquals(3, player("Steve").getInt("Boost"));
		assertEquals(null, player("Steve").getString("Lenght"));
		// A bare number is taken as hours, so 5 is stored as "5h".
		run("xpb admin boost Alex 2 5");
		assertEquals("5h", player("Alex").getString("Lenght"));
	}

	@Test
	public void boostOverTheLimitIsRefused() throws Exception {
		// Changed only in memory, without saveConfig, so this passes only if the plug-in reads the
		// limit from its live configuration at each boost.
		plugin.getConfig().set("Limit Of Multiplier in a Boost (0 is infinite)", 5);
		// The limit is inclusive: 6 is refused and leaves no boost, while 5 below is accepted.
		assertEquals("§3Invalid Amount, Maxium Boost is §65\n", run("xpb admin boost Steve 6 1h"));
		assertEquals(0, player("Steve").getInt("Boost"));
		run("xpb admin boost Steve 5 1h");
		assertEquals(5, player("Steve").getInt("Boost"));
	}

	@Test
	public void badBoostArgumentPrintsTheUsage() throws Exception {
		// A multiplier that is not a whole number prints the usage line.
		assertEquals("§4Usage: /xpb admin boost <player> <multiplier> <hours>\n", run("xpb admin boost Steve two 1h"));
	}

	@Test
	public void boostAllBoostsEveryOnlinePlayer() throws Exception {
		// ALL applies to every player who joined; a length with a unit, such as 1m, is stored as
		// typed.
		run("join Steve", "join Alex", "xpb admin boost ALL 2 1m");
		assertEquals("1m", player("Steve").getString("Lenght"));
		assertEquals(2, player("Alex").getInt("Boost"));
		run("xpb admin boost ALL 3 4");
		assertEquals("4h", player("Alex").getString("Lenght"));
		run("xpb admin boost ALL 3 0");
		assertEquals(null, player("Alex").getString("Lenght"));
	}

	@Test
	public void adminCheckShowsAnOnlinePlayersBoost() throws Exception {
		run("join Steve", "xpb admin boost Steve 2 1h");
		assertTrue(run("xpb admin check Steve").endsWith("Has A Boost Multiplier Of: §62 §3Setted Amount of Hours: §51h\n"));
		// Alex never joined, so the check is refused with the usage line.
		assertEquals("§4Usage: /xpb admin check <player>\n", run("xpb admin check Alex"));
	}

	@Test
	public void clearResetsTheBoost() throws Exception {
		run("xpb admin boost Steve 2 1h", "xpb admin clear Steve");
		assertEquals(0, player("Steve").getInt("Boost"));
		// Clearing keeps the keys: the length becomes the string "0" rather than being removed.
		assertEquals("0", player("Steve").getString("Lenght"));
		assertEquals(0, player("Steve").getLong("Starting Time"));
	}

	@Test
	public void playerChecksTheirOwnBoost() throws Exception {
		run("join Steve", "xpb admin boost Steve 2 1h");
		assertEquals("[Steve] §3Your Boost Will Last: §61h\n", run("as Steve xpb check"));
	}

	@Test
	public void boostedKillerMultipliesAMobsXp() throws Exception {
		run("join Steve", "join Alex", "xpb admin boost Steve 3 1h");
		// kill names the killer, the victim and its base XP: Steve's multiplier of 3 turns 5 into
		// 15, while unboosted Alex leaves it at 5.
		assertEquals("Zombie dropped 15 XP\n", run("kill Steve Zombie 5"));
		assertEquals("Zombie dropped 5 XP\n", run("kill Alex Zombie 5"));
	}

	@Test
	public void playerDeathIsMultipliedOnlyWhenTheSettingIsOn() throws Exception {
		run("join Steve", "join Alex", "xpb admin boost Steve 2 1h");
		assertEquals("Alex dropped 10 XP\n", run("kill Steve Alex 10"));
		// Set in memory; the second kill doubles 10 to 20 only because the setting is read at each
		// death.
		plugin.getConfig().set("Xp Boost Also Affect Death of Players", true);
		assertEquals("Alex dropped 20 XP\n", run("kill Steve Alex 10"));
	}

	@Test(timeout = 20000)
	public void expiredBoostsEndEveryTenSeconds() throws Exception {
		run("xpb admin boost Steve 2 1m", "xpb admin boost Alex 2 1h");
		FileConfiguration steve = player("Steve");
		// Moving the start back 60000 ms makes the 1m boost due, while Alex's 1h boost is not.
		steve.set("Starting Time", System.currentTimeMillis() - 60000);
		steve.save(new File("plugins/xpBoost/Players/Steve.yml"));
		// Polls a buffer that the scheduler thread writes to; ByteArrayOutputStream synchronizes
		// its methods, and the timeout ends the test if no pass ever reports the end.
		while(!out.toString("UTF-8").contains("BOOST ENDED OF: Steve.yml")) {
			Thread.sleep(100);
		}
		assertEquals(0, player("Steve").getInt("Boost"));
		assertEquals(2, player("Alex").getInt("Boost"));
	}
}
