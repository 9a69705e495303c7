/*
 * All the work happens in the constructor, which sends one request for the project's file list,
 * checks the version of the last entry and then either reports an update or downloads it.
 * getResult and getLatestName only read what the constructor left behind. Any exception along the
 * way leaves the result at FAIL, though latestName may already be set, for example when only the
 * download failed.
 */
package me.fenlalia.xpboost;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

// Asks the plug-in files API for the project's latest file and, with DEFAULT, downloads a newer one
// to plugins/update/, which the server swaps in at its next start
public class Updater
{
	public enum UpdateType
	{
		DEFAULT, NO_DOWNLOAD
	}

	public enum UpdateResult
	{
		SUCCESS, NO_UPDATE, FAIL, UPDATE_AVAILABLE
	}

	private UpdateResult result = UpdateResult.FAIL;
	private String latestName;

	public Updater(final JavaPlugin plugin, final int id, final File file, final UpdateType type, final boolean announce)
	{
		try
		{
			// The updater.host system property replaces the API base, so requests can be pointed
			// at another server. The id goes into the query as it is.
			final URLConnection conn = new URL(System.getProperty("updater.host", "https://api.curseforge.com") + "/servermods/files?projectIds=" + id).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			final JSONArray files = (JSONArray) JSONValue.parseWithException(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			final JSONObject latest = (JSONObject) files.get(files.size() - 1);
			latestName = (String) latest.get("name");
			// The version is taken as the text after the last " v", so "Name v1.4" gives "1.4". It
			// must equal plugin.yml's version exactly, so an older remote file also counts as an
			// update. A name without " v" gives lastIndexOf -1, so the compared text is the whole
			// name minus its first character.
			if(latestName.substring(latestName.lastIndexOf(" v") + 2).equals(plugin.getDescription().getVersion()))
			{
				result = UpdateResult.NO_UPDATE;
			}
			else if(type == UpdateType.NO_DOWNLOAD)
			{
				result = UpdateResult.UPDATE_AVAILABLE;
			}
			else
			{
				// The data folder's parent is the plugins folder, and the download keeps the name
				// of the file passed in.
				final File update = new File(plugin.getDataFolder().getParentFile(), "update/" + file.getName());
				update.getParentFile().mkdirs();
				try(InputStream in = new URL((String) latest.get("downloadUrl")).openStream())
				{
					Files.copy(in, update.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				result = UpdateResult.SUCCESS;
				if(announce)
				{
					plugin.getLogger().info("Downloaded " + latestName + " to " + update);
				}
			}
		}
		catch(Exception e)
		{
			// no answer, bad JSON or an empty list: the result stays FAIL
		}
	}

	public UpdateResult getResult()
	{
		return result;
	}

	public String getLatestName()
	{
		return latestName;
	}
}
