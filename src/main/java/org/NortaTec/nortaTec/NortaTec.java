/*
 * Enforces IP, VPN, ISP, country and city restrictions on players as they join a Bukkit server,
 * using IPInfo lookups cached per IP address in data.json. A join either uses the cached JSON for
 * the player's address or fetches it on a background thread and then hands it back to the main
 * thread. There it is stored, saved and checked by handlePlayerCheck, which calls punishPlayer on
 * the first rule that fails. The YAML config is loaded into shared state that the join path,
 * punishments, Discord webhook posts and the /georestrict command all read. A repeating task
 * reloads that config when the file's modification time changes.
 */
package org.NortaTec.nortaTec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.bstats.bukkit.Metrics;
import org.json.JSONArray;
import org.json.JSONObject;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance acts as plugin, event listener and command executor; onEnable registers it in the
 * last two roles.
 */
public final class NortaTec extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Location of config.yml in the plugin data folder; set by setupConfig and polled by the
     * config watcher.
     */
    private File configFile;
    /**
     * Current parsed config, replaced on each reload; every check reads it at the moment it runs,
     * so a reload affects the next join without a restart.
     */
    private FileConfiguration config;
    /**
     * Location of data.json, the on-disk form of dataJson.
     */
    private File dataFile;
    /**
     * IP-keyed cache of lookup results, one JSON object per address string; entries are only ever
     * added in this class, so an address is looked up at most once unless the file is cleared.
     */
    private JSONObject dataJson;
    /**
     * Modification time seen at the last load; the watcher reloads whenever the file's current
     * time differs from it.
     */
    private FileTime lastModifiedTime;

    @Override
    public void onEnable() {
        // Registers usage metrics with bStats under this fixed plugin id.
        int pluginId = 25089;
        new Metrics(this, pluginId);

        getLogger().info(ChatColor.GREEN + "Thanks for using NortaTec");
        getLogger().info(ChatColor.YELLOW + "Plugin version: " + getDescription().getVersion());
        // Config and cache must be loaded before the listener is registered below, since the join
        // handler reads both straight away.
        setupConfig();
        setupDataFile();

        Bukkit.getPluginManager().registerEvents(this, this);

        // getCommand returns null when plugin.yml does not declare the command, so the executor is
        // set only when it exists.
        if (getCommand("georestrict") != null) {
            getCommand("georestrict").setExecutor(this);
        } else {
            getLogger().warning("Command 'georestrict' not registered in plugin.yml!");
        }

        // Started last so that its first comparison uses the modification time recorded by
        // setupConfig above.
        startConfigWatcher();
    }

    @Override
    public void onDisable() {
        // Writes the in-memory cache out so entries added since the last save are not lost.
        saveDataFile();
    }

    // Configuration File Management
    private void setupConfig() {
        // Serves both first start and reloads: defaults are written only when the file is missing,
        // and an existing file is reloaded as is, so user edits are never overwritten.
        configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            getDataFolder().mkdirs();
            try {
                configFile.createNewFile();

                try (FileWriter writer = new FileWriter(configFile)) {
                    // The default file is written line by line as text, so its comments survive;
                    // keys not written here, such as api-url, fall back to the defaults passed to
                    // each getter.
                    writer.write("# API Key for IPInfo (Required)\n");
                    writer.write("api-key: \"\"\n\n");

                    writer.write("# Global Settings\n");
                    writer.write("# When enabled, players using VPNs or proxies will be denied access\n");
                    writer.write("anti-vpn: true\n");
                    writer.write("# Logging verbosity level (0-3, with 3 being most verbose)\n");
                    writer.write("log-level: 2\n\n");

                    writer.write("# Filtering Options\n");
                    writer.write("# Modes: whitelist (only allow listed), blacklist (block listed)\n\n");

                    writer.write("# Country Filtering\n");
                    writer.write("country-mode: blacklist\n");
                    writer.write("allowed-countries:\n");
                    writer.write("  - LV\n");
                    writer.write("  - US\n");
                    writer.write("  - LT\n");
                    writer.write("  - DE\n");
                    writer.write("  - AT\n");

                    writer.write("blocked-countries:\n");
                    writer.write("  - RU\n");
                    writer.write("  - CN\n");
                    writer.write("  - IR\n\n");

                    writer.write("# IP Filtering\n");
                    writer.write("ip-mode: blacklist\n");

                    writer.write("ip-whitelist:\n");
                    writer.write("  - 192.168.1.1\n");
                    writer.write("  - 10.0.0.1\n");

                    writer.write("ip-blacklist:\n");
                    writer.write("  - 8.8.8.8\n\n");

                    // ISP Filtering Section
                    writer.write("# ISP Filtering\n");
                    writer.write("isp-mode: blacklist\n");
                    writer.write("isp-whitelist:\n");
                    writer.write("  - 'Local ISP'\n");
                    writer.write("  - 'Trusted Provider'\n");

                    writer.write("isp-blacklist:\n");
                    writer.write("  - 'Known Proxy Provider'\n");
                    writer.write("  - 'Suspicious Hosting'\n\n");

                    writer.write("# City Filtering\n");
                    // Any mode other than whitelist or blacklist, such as this disabled, makes
                    // handlePlayerCheck skip that filter.
                    writer.write("city-mode: disabled\n");
                    writer.write("allowed-cities:\n");
                    writer.write("  - 'New York'\n");
                    writer.write("  - 'London'\n");
                    writer.write("blocked-cities:\n");
                    writer.write("  - 'Moscow'\n");
                    writer.write("  - 'Beijing'\n\n");

                    writer.write("# Advanced IP Range Blocking\n");
                    // Each entry is an IPv4 CIDR range checked by isIPInRange; it applies whatever
                    // ip-mode is set to.
                    writer.write("ip-range-blacklist:\n");
                    writer.write("  - '192.168.0.0/16'\n");
                    writer.write("  - '10.0.0.0/8'\n\n");

                    writer.write("# Punishment Settings\n");
                    writer.write("# Define the action to take when a player is blocked\n");
                    writer.write("# Available actions: kick, ban, warn\n");
                    writer.write("# You can configure a different action for each type of restriction\n");
                    writer.write("actions:\n");
                    writer.write("  country-block: kick\n");
                    writer.write("  vpn-block: ban\n");
                    writer.write("  isp-block: warn\n");
                    writer.write("  ip-block: kick\n");
                    writer.write("  city-block: kick\n");
                    writer.write("# Ban duration in minutes (0 for permanent ban)\n");
                    writer.write("punishment:\n");
                    writer.write("  duration: 0\n\n");

                    // Discord Webhook Configuration
                    writer.write("# Discord Webhook Settings\n");
                    writer.write("# Discord Webhook URLs - Supports multiple webhooks!\n");
                    writer.write("# Each entry should be on a new line, starting with '-'\n");
                    writer.write("discord-webhook-urls:\n");
                    // A single empty entry, which sendDiscordWebhook skips, so no webhook is
                    // posted until a URL is filled in.
                    writer.write("  - \"\"\n");

                    writer.write("# Discord Notification Settings\n");
                    writer.write("discord-notifications:\n");
                    writer.write("  player-join: false\n");
                    writer.write("  player-punish: true\n");
                    writer.write("  config-reload: true\n");
                    writer.write("  error: true\n");

                    writer.write("# Embed Settings\n");
                    writer.write("discord-embed:\n");
                    writer.write("  title: \"NortaTec Notification\"\n");
                    // Kept as a quoted string and turned into an int by createEmbed, so it must
                    // stay a plain decimal number.
                    writer.write("  color: \"7506394\" # Integer representation of the color\n\n");

                    writer.write("# Custom Messages\n");
                    writer.write("messages:\n");
                    writer.write("  blocked: '&c[NortaTec] Access denied based on location restrictions.'\n");
                    writer.write("  vpn-detected: '&c[NortaTec] VPN/Proxy detected. Access denied.'\n");
                    writer.write("  ip-blocked: '&c[NortaTec] Your IP address is not allowed.'\n");
                    writer.write("  isp-blocked: '&c[NortaTec] Your ISP is not permitted to access this server.'\n");
                    writer.write("  error: '&c[NortaTec] Error verifying your location. Please try again later.'\n");
                    writer.write("  warn: '&e[NortaTec] You have been warned due to a geo-restriction. Please check your connection.'\n\n");
                }
            } catch (IOException e) {
                getLogger().severe("Could not create config.yml!");
            }
        }
        // If the default file could not be written, any key absent from what loads falls back to
        // the default in each getter call.
        this.config = YamlConfiguration.loadConfiguration(configFile);

        // Initialize last modified time
        updateLastModifiedTime();
    }

    /**
     * Called from setupConfig and from the watcher; on failure the previous value is kept.
     */
    private void updateLastModifiedTime() {
        try {
            lastModifiedTime = Files.getLastModifiedTime(configFile.toPath());
        } catch (IOException e) {
            getLogger().warning("Could not track config file modification time!");
        }
    }

    private void startConfigWatcher() {
        // The lambda runs on the main server thread, so reloading here cannot race with join
        // checks, which also run on it.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                FileTime currentModifiedTime = Files.getLastModifiedTime(configFile.toPath());

                // A plain inequality, so any change in modification time, even one that moves it
                // backwards, triggers a reload.
                if (!currentModifiedTime.equals(lastModifiedTime)) {
                    getLogger().info(ChatColor.GREEN + "Detected changes in config.yml. Reloading...");
                    // setupConfig already records the new modification time, so the watcher does
                    // not see the same change twice; a command reload likewise stops the watcher
                    // from reloading again.
                    setupConfig();

                    // Send Discord notification about config reload
                    if (config.getBoolean("discord-notifications.config-reload", true)) {
                        sendDiscordWebhook("[NortaTec] Config reloaded successfully!", null, null);
                    }

                    // Records the modification time again after the webhook call, which only
                    // queues the post and does not touch the file.
                    updateLastModifiedTime();
                }
            } catch (IOException e) {
                getLogger().warning("Error checking config file changes: " + e.getMessage());
            }
        }, 100L, 100L); // Check every 5 seconds
    }


    private void setupDataFile() {
        // Mirrors setupConfig: an empty JSON object is written only when the file is missing, then
        // the whole file is parsed into dataJson.
        dataFile = new File(getDataFolder(), "data.json");
        if (!dataFile.exists()) {
            getDataFolder().mkdirs();
            try {
                dataFile.createNewFile();
                try (FileWriter writer = new FileWriter(dataFile)) {
                    // An empty object, so the parse below succeeds on first start and the cache
                    // begins empty.
                    writer.write("{}\n");
                }
            } catch (IOException e) {
                getLogger().severe("Could not create data.json!");
            }
        }
        try {
            dataJson = new JSONObject(new String(Files.readAllBytes(dataFile.toPath())));
        } catch (IOException e) {
            // A read failure leaves an empty cache, so every player is looked up again.
            dataJson = new JSONObject();
        }
    }

    private void saveDataFile() {
        // Rewrites the whole file from dataJson; called on disable and each time a new IP is
        // cached.
        try (FileWriter writer = new FileWriter(dataFile)) {
            writer.write(dataJson.toString(4)); // Pretty print with 4 spaces indent
        } catch (IOException e) {
            getLogger().severe("Could not save data.json!");
        }
    }

    // Player Join Handling
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The join notification below is sent before the bypass check, so players with
        // nortatec.bypass are still announced but never looked up, cached or checked.
        Player player = event.getPlayer();

        // Send player join notification if enabled
        if (config.getBoolean("discord-notifications.player-join", false)) {
            sendDiscordWebhook("Player " + player.getName() + " joined the server.", null, null);
        }

        // Check if the player has the bypass permission
        if (player.hasPermission("nortatec.bypass")) {
            getLogger().info("Player " + player.getName() + " bypassed geo-restriction check");
            return;
        }

        String ip = player.getAddress().getAddress().getHostAddress();

        // Check if IP data exists
        if (!dataJson.has(ip)) {
            // Only cache misses call the API; fetchIPData blocks on HTTP, so it runs on the common
            // async pool rather than the server thread.
            getLogger().info("Fetching data for new IP: " + ip);

            // Use CompletableFuture for async API call
            CompletableFuture.supplyAsync(() -> fetchIPData(ip))
                    .thenAccept(ipData -> {
                        // An empty object is fetchIPData's failure signal; nothing is cached, so
                        // the player's next join retries the lookup.
                        if (ipData.isEmpty()) {
                            String errorMsg = ChatColor.translateAlternateColorCodes('&',
                                    config.getString("messages.error",
                                            "&c[NortaTec] Error verifying your location. Please try again later."));
                            // Kick back on main thread
                            Bukkit.getScheduler().runTask(this, () ->
                                    player.kickPlayer(errorMsg));
                        } else {
                            // Cache, save and check back on main thread
                            Bukkit.getScheduler().runTask(this, () -> {
                                // Runs on the main thread, so dataJson is changed and the player
                                // is checked on the same thread as cache hits and the info
                                // command.
                                dataJson.put(ip, ipData);
                                saveDataFile();
                                handlePlayerCheck(player, ipData);
                            });
                        }
                    });
        } else {
            // Cache hits are checked at once during the join event, with no network call.
            handlePlayerCheck(player, dataJson.getJSONObject(ip));
        }
    }

    /**
     * Runs off the main thread and returns an empty JSONObject on every failure path: missing key,
     * non-200 status or I/O error.
     */
    private JSONObject fetchIPData(String ip) {
        String apiKey = config.getString("api-key", "");

        // With the default empty api-key every new IP fails here, which leads onPlayerJoin to kick
        // the player with the error message.
        if (apiKey.isEmpty()) {
            getLogger().severe("API Key not configured! Please set your IPInfo API key in the config.yml");
            sendDiscordWebhook("[NortaTec] API Key not configured in config.yml!", null, null);
            return new JSONObject();
        }

        try {
            URL url = new URL(config.getString("api-url", "https://ipinfo.io/") + ip + "?token=" + apiKey);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Add basic headers and User-Agent
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NortaTec-MC/" + getDescription().getVersion());

            int responseCode = connection.getResponseCode();
            // Only status 200 is parsed; any other code falls through to the empty result at the
            // end.
            if (responseCode == 200) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    JSONObject responseData = new JSONObject(response.toString());

                    // Enhance VPN detection
                    if (!responseData.has("privacy")) {
                        // If no direct privacy info, use alternative checks
                        responseData.put("alternativeVpnCheck", performAlternativeVpnCheck(responseData));
                    }

                    // Because the alternative flag is stored with the response, it is worked out
                    // once per address; later edits to the keyword lists do not change entries
                    // already cached.
                    return responseData;
                }
            } else {
                getLogger().warning("Failed to fetch IP data. Response code: " + responseCode);
                if (config.getBoolean("discord-notifications.error", true)) {
                    sendDiscordWebhook("[NortaTec] Failed to fetch IP data for " + ip + ". Response code: " + responseCode, null, null);
                }
            }
        } catch (IOException e) {
            getLogger().severe("Error fetching IP data: " + e.getMessage());
            if (config.getBoolean("discord-notifications.error", true)) {
                sendDiscordWebhook("[NortaTec] Error fetching IP data for " + ip + ": " + e.getMessage(), null, null);
            }
        }
        // Shared failure result for the non-200 and exception paths.
        return new JSONObject();
    }

    // Alternative VPN detection method
    private boolean performAlternativeVpnCheck(JSONObject ipData) {
        // Fallback VPN detection techniques

        // 1. Check organization and hostname
        String org = ipData.optString("org", "").toLowerCase();
        // Both fields are lowercased so the lowercase keywords match regardless of case; a missing
        // field becomes "" and matches nothing.
        String hostname = ipData.optString("hostname", "").toLowerCase();

        // Known VPN/Proxy keywords
        String[] vpnKeywords = {
                "vpn", "proxy", "tor", "anonymous", "hosting",
                "host", "cloud", "datacenter", "data center",
                "private", "tunnel", "hide", "protect"
        };

        // Check organization or hostname for VPN-related keywords
        for (String keyword : vpnKeywords) {
            // Keywords are used as regexes wrapped in word boundaries, so "example hosting ltd"
            // matches "hosting" while "ghost" does not match "host"; the keywords hold only
            // letters and spaces, so none acts as a regex operator.
            if (org.matches(".*\\b" + keyword + "\\b.*") || hostname.matches(".*\\b" + keyword + "\\b.*")) {
                getLogger().info("VPN detection: Keyword match - " + keyword);
                return true;
            }
        }

        // 2. Check for specific hosting providers
        String[] hostingProviders = {
                "amazon", "aws", "digital ocean", "digitalocean",
                "linode", "ovh", "cloudflare", "vultr",
                "google cloud", "azure", "rackspace",
                "softlayer", "leaseweb"
        };

        // Hosting provider names are checked against the organisation only, not the hostname,
        // again as whole words.
        for (String provider : hostingProviders) {
            if (org.matches(".*\\b" + provider + "\\b.*")) {
                getLogger().info("VPN detection: Hosting provider match - " + provider);
                return true;
            }
        }

        // False only when no keyword or provider name matched either field.
        return false;
    }

    // VPN detection method
    private boolean isVpnOrProxy(JSONObject ipData) {
        // Check multiple detection methods

        // 1. Standard IPInfo privacy data
        if (ipData.has("privacy")) {
            // When privacy data is present its answer is final, even if false; the later checks
            // are not reached.
            JSONObject privacy = ipData.getJSONObject("privacy");
            return privacy.optBoolean("vpn", false) ||
                    privacy.optBoolean("proxy", false) ||
                    privacy.optBoolean("tor", false) ||
                    privacy.optBoolean("hosting", false);
        }

        // 2. Alternative VPN check
        if (ipData.has("alternativeVpnCheck")) {
            // fetchIPData adds this flag exactly when privacy is absent, so a successful lookup
            // always ends at one of the first two checks.
            return ipData.getBoolean("alternativeVpnCheck");
        }

        // 3. Additional checks if needed
        String asn = ipData.optString("org", "");
        // Only reached for cached data that has neither key; the org value is searched for each
        // listed ASN as a plain substring.
        if (!asn.isEmpty()) {
            // Check for common VPN/hosting ASNs
            String[] vpnAsns = {
                    "AS9009",
                    "AS16276",
                    "AS12876",
                    "AS14061",
                    "AS46652",
                    "AS8100",
                    "AS24940"
            };

            for (String vpnAsn : vpnAsns) {
                if (asn.contains(vpnAsn)) {
                    getLogger().info("VPN detection: ASN match - " + vpnAsn);
                    return true;
                }
            }
        }

        // Default to no VPN detected
        return false;
    }

    private long ipToLong(String ip) {
        String[] parts = ip.split("\\.");
        // Expects exactly four numeric parts; any other shape throws, which isIPInRange catches.
        return (Long.parseLong(parts[0]) << 24) |
                (Long.parseLong(parts[1]) << 16) |
                (Long.parseLong(parts[2]) << 8) |
                Long.parseLong(parts[3]);
    }

    /**
     * Any parse failure, such as a missing prefix or an address without four dotted parts, is
     * logged and counted as not in range.
     */
    private boolean isIPInRange(String ip, String cidrNotation) {
        try {
            String[] parts = cidrNotation.split("/");
            String networkAddress = parts[0];
            int prefixLength = Integer.parseInt(parts[1]);

            long ipAddr = ipToLong(ip);
            long networkAddr = ipToLong(networkAddress);
            long mask = -1L << (32 - prefixLength);

            // Both sides are masked, so a network address written with host bits set still works.
            return (ipAddr & mask) == (networkAddr & mask);
        } catch (Exception e) {
            getLogger().warning("Invalid IP range: " + cidrNotation);
            return false;
        }
    }

    // Player Check Logic
    private void handlePlayerCheck(Player player, JSONObject ipData) {
        // Checks run in a fixed order (IP lists, IP ranges, VPN, ISP, country, city) and the first
        // failure decides the punishment; most branches return after punishing, whatever the
        // action.
        String ip = player.getAddress().getAddress().getHostAddress();
        String country = ipData.optString("country", "");
        String city = ipData.optString("city", "");
        String org = ipData.optString("org", "");

        // Log basic location information
        int logLevel = config.getInt("log-level", 1);
        // Detail lines appear at log-level 2 or higher; the config default is 2, while a missing
        // key falls back to 1.
        if (logLevel >= 2) {
            getLogger().info("Checking player: " + player.getName());
            getLogger().info("IP: " + ip);
            getLogger().info("Country: " + country);
            getLogger().info("City: " + city);
            getLogger().info("ISP: " + org);
        }

        // IP Whitelist/Blacklist Check
        List<String> ipWhitelist = config.getStringList("ip-whitelist");
        List<String> ipBlacklist = config.getStringList("ip-blacklist");
        List<String> ipRangeBlacklist = config.getStringList("ip-range-blacklist");
        String ipMode = config.getString("ip-mode", "disabled");

        // Whitelist mode with an empty ip-whitelist punishes every player; list entries must equal
        // the host address string exactly.
        if (ipMode.equalsIgnoreCase("whitelist") && !ipWhitelist.contains(ip)) {
            punishPlayer(player, "ip-block",
                    config.getString("messages.ip-blocked", "IP not allowed"));
            return;
        }

        // The two list checks are exclusive because ip-mode has only one value at a time.
        if (ipMode.equalsIgnoreCase("blacklist") && ipBlacklist.contains(ip)) {
            punishPlayer(player, "ip-block",
                    config.getString("messages.ip-blocked", "IP blocked"));
            return;
        }

        // IP Range Check
        for (String range : ipRangeBlacklist) {
            // Range blocking follows even for addresses on ip-whitelist, so a whitelisted address
            // inside a listed range is still punished.
            if (isIPInRange(ip, range)) {
                punishPlayer(player, "ip-block",
                        config.getString("messages.ip-blocked", "IP range blocked"));
                return;
            }
        }

        // VPN/Proxy Check
        boolean antiVpnMode = config.getBoolean("anti-vpn", false);
        // The VPN check runs only when anti-vpn is true; a missing key counts as false, although
        // the default file sets it to true.
        if (antiVpnMode && isVpnOrProxy(ipData)) {
            punishPlayer(player, "vpn-block",
                    config.getString("messages.vpn-detected", "VPN detected"));
            return;
        }

        // ISP Filtering
        String ispMode = config.getString("isp-mode", "disabled");
        List<String> ispWhitelist = config.getStringList("isp-whitelist");
        List<String> ispBlacklist = config.getStringList("isp-blacklist");

        if (ispMode.equalsIgnoreCase("whitelist")) {
            // Each list entry is searched for as a case-sensitive substring of org, e.g. "AS1
            // Local ISP Inc" matches the entry "Local ISP"; an empty whitelist blocks every
            // player.
            if (!ispWhitelist.stream().anyMatch(org::contains)) {
                punishPlayer(player, "isp-block",
                        config.getString("messages.isp-blocked", "ISP not allowed"));
                // Only the ISP checks go on after a warn, so a warned player still goes through
                // the country and city filters; with any other action, including an invalid one,
                // the check stops here.
                if (!config.getString("actions.isp-block", "kick").equalsIgnoreCase("warn")) return;
            }
        }

        if (ispMode.equalsIgnoreCase("blacklist")) {
            if (ispBlacklist.stream().anyMatch(org::contains)) {
                punishPlayer(player, "isp-block",
                        config.getString("messages.isp-blocked", "ISP blocked"));
                if (!config.getString("actions.isp-block", "kick").equalsIgnoreCase("warn")) return;
            }
        }

        // Country Filtering
        String countryMode = config.getString("country-mode", "disabled");
        List<String> allowedCountries = config.getStringList("allowed-countries");
        List<String> blockedCountries = config.getStringList("blocked-countries");

        // Country codes are compared exactly, and a missing country becomes "", which fails a
        // whitelist and passes a blacklist unless "" is listed.
        if (countryMode.equalsIgnoreCase("whitelist") &&
                !allowedCountries.contains(country)) {
            punishPlayer(player, "country-block",
                    config.getString("messages.blocked", "Country not allowed"));
            return;
        }

        if (countryMode.equalsIgnoreCase("blacklist") &&
                blockedCountries.contains(country)) {
            punishPlayer(player, "country-block",
                    config.getString("messages.blocked", "Country blocked"));
            return;
        }

        // City Filtering
        String cityMode = config.getString("city-mode", "disabled");
        List<String> allowedCities = config.getStringList("allowed-cities");
        List<String> blockedCities = config.getStringList("blocked-cities");

        // City names must match the lookup's spelling and case exactly; the default city-mode of
        // disabled skips both branches.
        if (cityMode.equalsIgnoreCase("whitelist") &&
                !allowedCities.contains(city)) {
            punishPlayer(player, "city-block",
                    config.getString("messages.blocked", "City not allowed"));
            return;
        }

        if (cityMode.equalsIgnoreCase("blacklist") &&
                blockedCities.contains(city)) {
            punishPlayer(player, "city-block",
                    config.getString("messages.blocked", "City blocked"));
            return;
        }

        // Reached only when no returning check fired; players who were only warned for their ISP
        // also reach it.
        if (logLevel >= 1) {
            getLogger().info("Player " + player.getName() + " passed all geo-restrictions");
        }
    }

    // Punishment Method
    private void punishPlayer(Player player, String restrictionType, String message) {
        // The action is looked up per restriction type, e.g. actions.vpn-block; an unset type
        // defaults to kick.
        String action = config.getString("actions." + restrictionType, "kick");
        int banDuration = config.getInt("punishment.duration", 0);
        // Colour codes are translated once here, so the kick and ban texts show colour while the
        // Discord copy strips it again below.
        message = ChatColor.translateAlternateColorCodes('&', message);

        getLogger().warning("Punishing player: " + player.getName() +
                " - Action: " + action +
                " - Reason: " + message +
                " - Restriction Type: " + restrictionType);

        switch (action.toLowerCase()) {
            case "ban":
                if (banDuration > 0) {
                    // Temporary ban
                    long banUntil = System.currentTimeMillis() + (banDuration * 60 * 1000L);
                    // Bans go on the name ban list, not the IP list; the player is then kicked so
                    // the ban applies at once.
                    Bukkit.getBanList(BanList.Type.NAME).addBan(
                            player.getName(), message, new Date(banUntil), null
                    );
                } else {
                    // Permanent ban
                    Bukkit.getBanList(BanList.Type.NAME).addBan(
                            player.getName(), message, null, null
                    );
                }
                player.kickPlayer(message);
                break;
            case "kick":
                player.kickPlayer(message);
                break;
            case "warn":
                // A warn sends the separate messages.warn text rather than the restriction message
                // passed in, and leaves the player connected.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        config.getString("messages.warn", "&e[NortaTec] You have been warned.")));
                break;
            // An unknown action still removes the player, with a generic message, and returns
            // before the Discord notification.
            default:
                getLogger().warning("Invalid action specified: " + action);
                player.kickPlayer(ChatColor.RED + "An error occurred. Please contact an administrator.");
                return;
        }

        // Send punishment notification to Discord
        if (config.getBoolean("discord-notifications.player-punish", true)) {
            // Only reached for ban, kick and warn; the action name goes into the text as written
            // in the config.
            String discordMessage = String.format("Player %s was %s for: %s (Type: %s)",
                    player.getName(), action, ChatColor.stripColor(message), restrictionType);
            sendDiscordWebhook(discordMessage, player.getName(), restrictionType);
        }
    }


    // send discord webhook
    private void sendDiscordWebhook(String message, String playerName, String restrictionType) {
        // Config values are read on the calling thread; only the HTTP posts run in the background.
        List<String> webhookUrls = config.getStringList("discord-webhook-urls");
        if (webhookUrls.isEmpty()) {
            if (config.getInt("log-level", 1) >= 3) {
                getLogger().warning("No Discord webhook URLs configured. Skipping Discord notification.");
            }
            return;
        }

        // Title and colour are captured now, so a reload during the post does not change this
        // message.
        String embedTitle = config.getString("discord-embed.title", "NortaTec Notification");
        String embedColor = config.getString("discord-embed.color", "7506394");

        // Sent off the server thread, so a slow webhook doesn't hold it up
        CompletableFuture.runAsync(() -> {
            // Each URL is posted to on its own; a failure is logged and the loop goes on to the
            // next URL.
            for (String webhookUrl : webhookUrls) {
                // Skips blank entries such as the single "" in the default config.
                if (webhookUrl == null || webhookUrl.isEmpty()) continue;
                try {
                    URL url = new URL(webhookUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);

                    JSONObject payload = new JSONObject();
                    payload.put("embeds", new JSONArray().put(createEmbed(message, embedTitle, embedColor, playerName, restrictionType)));

                    try (OutputStream os = connection.getOutputStream()) {
                        byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }

                    int responseCode = connection.getResponseCode();
                    // Status 200 and 204 both count as delivered.
                    if (responseCode != 204 && responseCode != 200) {
                        // Webhook URLs carry a token, so they are kept out of the log
                        getLogger().warning("Failed to send Discord webhook. Response code: " + responseCode);
                        // getErrorStream can return null, so an empty stream stands in and the
                        // loop reads nothing; the body goes to standard error, not the plugin
                        // logger.
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                System.err.println(line);
                            }
                        }
                    }
                } catch (IOException e) {
                    getLogger().severe("Error sending Discord webhook: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The footer is added only for player events and the field only when a restriction type is
     * given, so reload and error notices carry just title, text and colour.
     */
    private JSONObject createEmbed(String message, String title, String color, String playerName, String restrictionType) {
        JSONObject embed = new JSONObject();
        embed.put("title", title);
        embed.put("description", message);
        // Turns the configured string into the integer colour, e.g. "7506394" becomes 7506394.
        embed.put("color", Integer.parseInt(color)); // Convert color back to integer

        if (playerName != null) {
            JSONObject footer = new JSONObject();
            footer.put("text", "Player: " + playerName);
            embed.put("footer", footer);
        }

        if (restrictionType != null) {
            JSONObject field = new JSONObject();
            field.put("name", "Restriction Type");
            field.put("value", restrictionType);
            field.put("inline", true);
            embed.put("fields", new JSONArray().put(field));
        }

        return embed;
    }

    // Command implementation
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only georestrict is handled; other command names return false at the end.
        if (command.getName().equalsIgnoreCase("georestrict")) {
            if (!sender.hasPermission("nortatec.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }

            // An unknown subcommand, or info without a player name, falls through to the help text
            // below.
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("reload")) {
                    // setupConfig records the new modification time, so the watcher will not
                    // report this reload a second time.
                    setupConfig();
                    sender.sendMessage(ChatColor.GREEN + "[NortaTec] Config reloaded successfully!");

                    // Send Discord notification about config reload via command
                    if (config.getBoolean("discord-notifications.config-reload", true)) {
                        sendDiscordWebhook("[NortaTec] Config reloaded via command by " + sender.getName(), null, null);
                    }
                    return true;
                } else if (args[0].equalsIgnoreCase("info") && args.length > 1) {
                    // Command to check a player's geo info
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target != null) {
                        String ip = target.getAddress().getAddress().getHostAddress();
                        // Reads only the cache and never calls the API, so players who bypassed
                        // the check, or whose lookup failed, show no data.
                        if (dataJson.has(ip)) {
                            JSONObject ipData = dataJson.getJSONObject(ip);
                            String country = ipData.optString("country", "Unknown");
                            String city = ipData.optString("city", "Unknown");
                            String region = ipData.optString("region", "Unknown");
                            String org = ipData.optString("org", "Unknown");

                            sender.sendMessage(ChatColor.GREEN + "=== Player Geo Info ===");
                            sender.sendMessage(ChatColor.YELLOW + "Player: " + ChatColor.WHITE + target.getName());
                            sender.sendMessage(ChatColor.YELLOW + "Country: " + ChatColor.WHITE + country);
                            sender.sendMessage(ChatColor.YELLOW + "Region: " + ChatColor.WHITE + region);
                            sender.sendMessage(ChatColor.YELLOW + "City: " + ChatColor.WHITE + city);
                            sender.sendMessage(ChatColor.YELLOW + "ISP: " + ChatColor.WHITE + org);

                            // Indicate VPN/Proxy status
                            if (isVpnOrProxy(ipData)) {
                                sender.sendMessage(ChatColor.RED + "VPN/Proxy: Detected");
                            } else {
                                sender.sendMessage(ChatColor.GREEN + "VPN/Proxy: Not detected");
                            }
                        } else {
                            sender.sendMessage(ChatColor.RED + "No geo data found for this player.");
                        }
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.RED + "Player not found or not online.");
                        return true;
                    }
                } else if (args[0].equalsIgnoreCase("help")) {
                    sender.sendMessage(ChatColor.GREEN + "=== NortaTec Commands ===");
                    sender.sendMessage(ChatColor.YELLOW + "/georestrict reload " + ChatColor.WHITE + "- Reload the plugin configuration");
                    sender.sendMessage(ChatColor.YELLOW + "/georestrict info <player> " + ChatColor.WHITE + "- Show geographic info for a player");
                    sender.sendMessage(ChatColor.YELLOW + "/georestrict help " + ChatColor.WHITE + "- Show this help message");
                    return true;
                }
            }

            // Default command help
            sender.sendMessage(ChatColor.GREEN + "=== NortaTec Commands ===");
            // Same text as the help subcommand, shown when no known subcommand matches.
            sender.sendMessage(ChatColor.YELLOW + "/georestrict reload " + ChatColor.WHITE + "- Reload the plugin configuration");
            sender.sendMessage(ChatColor.YELLOW + "/georestrict info <player> " + ChatColor.WHITE + "- Show geographic info for a player");
            sender.sendMessage(ChatColor.YELLOW + "/georestrict help " + ChatColor.WHITE + "- Show this help message");
            return true;
        }

        // Returning false lets Bukkit show the command's usage from plugin.yml.
        return false;
    }
}
