/*
 * Runs the NortaTec plugin end to end: start writes config.yml and data.json under
 * plugins/NortaTec in a temporary folder and enables the plugin on a new StubServer. The tests
 * then send console lines such as join, as, georestrict and stop through dispatch and check what
 * the server printed to the captured console. Results that come back after a lookup over HTTP are
 * read through waitFor. IpInfoServer and DiscordWebhookServer answer on free local ports.
 */
package org.NortaTec.nortaTec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.DiscordWebhookServer;
import stub.IpInfoServer;
import stub.StubServer;

// The plugin as the stand-in server enables it, from the build's classes
class NortaTecTest {
    // Cached lookups: clean, VPN by privacy, by the alternative check, by ASN
    private static final String DATA = "{'81.198.1.2': {'country': 'LV', 'city': 'Riga', 'region': 'Riga',"
            + " 'org': 'AS12578 SIA Tet', 'privacy': {'vpn': false}},"
            + " '37.120.130.1': {'country': 'NL', 'city': 'Amsterdam', 'org': 'AS9009 M247', 'privacy': {'vpn': true}},"
            + " '51.68.1.1': {'country': 'FR', 'city': 'Gravelines', 'org': 'AS16276 OVH SAS', 'alternativeVpnCheck': true},"
            + " '5.9.0.1': {'country': 'DE', 'city': 'Falkenstein', 'org': 'AS24940 Hetzner Online GmbH'}}";

    /**
     * JUnit gives each test its own empty directory here, which serves as the server's root, so
     * files from one test never reach another.
     */
    @TempDir
    File folder;
    /**
     * run clears this buffer before each line, while waitFor reads all of it, including text
     * printed since the last run.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Replaced on every start, so a second start in one test brings up a new server and plugin
     * over the same files.
     */
    private StubServer server;

    // Writes config.yml (the plugin's default where null) and data.json, then enables the plugin
    private void start(String config, String data) throws Exception {
        File pluginFolder = new File(folder, "plugins/NortaTec");
        pluginFolder.mkdirs();
        if (config != null) {
            Files.writeString(new File(pluginFolder, "config.yml").toPath(), config);
        }
        // Single quotes become double quotes so the JSON literals here need no escaping; data.json
        // is rewritten on every start.
        Files.writeString(new File(pluginFolder, "data.json").toPath(), data.replace('\'', '"'));
        server = new StubServer(folder, new PrintStream(console, true));
        // The test class loader finds plugin.yml and the plugin's classes in the build output, so
        // no jar is needed.
        server.enablePlugin(getClass().getClassLoader());
    }

    // What the console prints for one line
    private String run(String line) {
        // Clearing first means the result holds only what this line printed while dispatch ran;
        // anything printed later by async work is left for waitFor.
        console.reset();
        server.dispatch(line);
        return console.toString();
    }

    // Ticks until the console shows the text, as an async lookup reports back on the main thread
    private String waitFor(String text) throws InterruptedException {
        return waitFor(console, text);
    }

    private String waitFor(ByteArrayOutputStream output, String text) throws InterruptedException {
        // At most 400 rounds of one tick and a 25 ms sleep, some 10 seconds; on timeout the output
        // is still returned so the failed assertion shows it.
        for (int i = 0; i < 400 && !output.toString().contains(text); i++) {
            server.tick();
            Thread.sleep(25);
        }
        return output.toString();
    }

    private String dataJson() throws Exception {
        return Files.readString(new File(folder, "plugins/NortaTec/data.json").toPath());
    }

    @Test
    void enableWritesDefaultsAndRegistersTheCommand() throws Exception {
        // No files are written first, so config.yml and data.json must come from the plugin
        // itself.
        server = new StubServer(folder, new PrintStream(console, true));
        server.enablePlugin(getClass().getClassLoader());
        String config = Files.readString(new File(folder, "plugins/NortaTec/config.yml").toPath());
        assertTrue(config.contains("country-mode: blacklist") && config.contains("vpn-block: ban"));
        assertTrue(dataJson().startsWith("{}"));
        assertTrue(new File(folder, "plugins/bStats/config.yml").exists());
        assertTrue(run("georestrict help").contains("/georestrict info <player> - Show geographic info"));
    }

    @Test
    void helpIsTheDefaultAndNeedsAdmin() throws Exception {
        start(null, DATA);
        assertTrue(run("georestrict").contains("=== NortaTec Commands ==="));
        assertTrue(run("georestrict what").contains("/georestrict reload - Reload"));
        // Ann holds only nortatec.bypass, which does not grant the command, so help answers her
        // with the permission message.
        run("join Ann 81.198.1.2 nortatec.bypass");
        assertTrue(run("as Ann georestrict help").contains("[to Ann] You don't have permission to use this command."));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        start("ip-mode: disabled\n", DATA);
        // Whitelist mode with no list in the file refuses Ann's address, so the kick below shows
        // the file was read again.
        Files.writeString(new File(folder, "plugins/NortaTec/config.yml").toPath(), "ip-mode: whitelist\n");
        assertTrue(run("georestrict reload").contains("[NortaTec] Config reloaded successfully!"));
        assertTrue(run("join Ann 81.198.1.2").contains("Ann was kicked: IP not allowed"));
    }

    @Test
    void infoShowsCachedGeoData() throws Exception {
        start(null, DATA);
        run("join Ann 81.198.1.2");
        String info = run("georestrict info ann");
        assertTrue(info.contains("Country: LV\nRegion: Riga\nCity: Riga\nISP: AS12578 SIA Tet\nVPN/Proxy: Not detected"));
        // Bob's address is absent from data.json and he holds nortatec.bypass, and info then
        // reports no geo data for him.
        run("join Bob 81.198.9.9 nortatec.bypass");
        assertTrue(run("georestrict info Bob").contains("No geo data found for this player."));
        assertTrue(run("georestrict info Nobody").contains("Player not found or not online."));
    }

    @Test
    void watcherReloadsAChangedConfigWithin100Ticks() throws Exception {
        start("ip-mode: disabled\n", DATA);
        File config = new File(folder, "plugins/NortaTec/config.yml");
        Files.writeString(config.toPath(), "ip-mode: blacklist\nip-blacklist: ['81.198.1.2']\n");
        // The time is pushed 5 seconds ahead so the change counts even if the write lands on the
        // same timestamp as the first one.
        config.setLastModified(config.lastModified() + 5000);
        // After 99 ticks the old config still applies and Ann joins; the 100th tick below is the
        // one that brings in the blacklist.
        for (int i = 0; i < 99; i++) {
            server.tick();
        }
        assertFalse(run("join Ann 81.198.1.2").contains("kicked"));
        server.tick();
        assertTrue(run("join Bob 81.198.1.2").contains("Bob was kicked: IP blocked"));
    }

    @Test
    void disableWritesDataJsonPrettyPrinted() throws Exception {
        start(null, "{'81.198.1.2': {'country': 'LV', 'city': 'Riga'}}");
        run("stop");
        // Expects four-space indentation and the keys in the order data.json had them.
        assertTrue(dataJson().contains("{\n    \"country\": \"LV\",\n    \"city\": \"Riga\"\n}"));
    }

    @Test
    void newIpIsLookedUpCachedAndJudged() throws Exception {
        HttpServer ipInfo = IpInfoServer.start(0, "secret");
        start("api-key: secret\napi-url: http://localhost:" + ipInfo.getAddress().getPort() + "/\nanti-vpn: true\n"
                + "country-mode: blacklist\nblocked-countries: [RU]\ncity-mode: blacklist\nblocked-cities: [Toronto]\n"
                + "messages:\n  blocked: '&cNo entry'\n", "{}");
        run("join Ivan 95.24.3.4");
        // The &c colour code from messages.blocked does not show, as the server strips colour from
        // console text.
        assertTrue(waitFor("kicked").contains("Ivan was kicked: No entry"));
        // A home line whose hostname holds "tor" in "toroon" is no VPN
        run("join Pat 70.48.1.2");
        assertTrue(waitFor("Pat was kicked").contains("Pat was kicked: No entry"));
        // The lookup result is written to data.json, with the org field as the lookup server gave
        // it.
        assertTrue(dataJson().contains("\"org\": \"AS8402 PJSC Vimpelcom\""));
        ipInfo.stop(0);
        // With the lookup server stopped, Igor is judged from the cached entry, so the kick shows
        // in run's own output.
        assertTrue(run("join Igor 95.24.3.4").contains("Igor was kicked: No entry"));
    }

    @Test
    void failedLookupKicksWithTheErrorMessage() throws Exception {
        start("api-key: ''\n", "{}");
        run("join Ann 81.198.1.2");
        assertTrue(waitFor("kicked").contains("Ann was kicked: [NortaTec] Error verifying your location."));
        HttpServer ipInfo = IpInfoServer.start(0, "secret");
        start("api-key: wrong\napi-url: http://localhost:" + ipInfo.getAddress().getPort() + "/\n", "{}");
        run("join Bob 81.198.1.2");
        assertTrue(waitFor("kicked").contains("Bob was kicked: [NortaTec] Error verifying your location."));
        ipInfo.stop(0);
        // The failed lookup leaves no entry for the address in data.json.
        assertFalse(dataJson().contains("81.198.1.2"));
    }

    // Each rule on cached data: config.yml, the IP that joins, what the console shows
    @Test
    void rulesJudgeCachedData() throws Exception {
        String[][] cases = {
                {"ip-mode: whitelist\nip-whitelist: ['81.198.1.2']", "37.120.130.1", "kicked: IP not allowed"},
                {"ip-mode: whitelist\nip-whitelist: ['81.198.1.2']", "81.198.1.2", "joined"},
                {"ip-mode: blacklist\nip-blacklist: ['81.198.1.2']", "81.198.1.2", "kicked: IP blocked"},
                {"ip-range-blacklist: ['81.198.0.0/16']", "81.198.1.2", "kicked: IP range blocked"},
                {"ip-range-blacklist: ['81.199.0.0/16']", "81.198.1.2", "joined"},
                {"anti-vpn: true", "37.120.130.1", "kicked: VPN detected"},
                {"anti-vpn: true", "51.68.1.1", "kicked: VPN detected"},
                {"anti-vpn: true", "5.9.0.1", "kicked: VPN detected"},
                {"anti-vpn: true", "81.198.1.2", "joined"},
                {"isp-mode: whitelist\nisp-whitelist: ['SIA Tet']", "5.9.0.1", "kicked: ISP not allowed"},
                {"isp-mode: blacklist\nisp-blacklist: ['OVH']", "51.68.1.1", "kicked: ISP blocked"},
                {"country-mode: whitelist\nallowed-countries: [LV]", "37.120.130.1", "kicked: Country not allowed"},
                {"country-mode: blacklist\nblocked-countries: [FR]", "51.68.1.1", "kicked: Country blocked"},
                {"city-mode: whitelist\nallowed-cities: [Riga]", "5.9.0.1", "kicked: City not allowed"},
                {"city-mode: blacklist\nblocked-cities: [Riga]", "81.198.1.2", "kicked: City blocked"},
                {"city-mode: whitelist\nallowed-cities: [Riga]", "81.198.1.2", "joined"},
        };
        for (String[] rule : cases) {
            // A new server per row drops bans and online players, which StubServer keeps only in
            // memory, so no row sees another's result.
            start(rule[0] + "\n", DATA);
            String joined = run("join Ann " + rule[1]);
            // Kick rows must end the output with the kick text; "joined" rows must contain it and
            // show no kick at all.
            assertTrue(joined.endsWith(rule[2] + "\n") || joined.contains(rule[2]) && !joined.contains("kicked"),
                    rule[0] + " for " + rule[1] + " gave " + joined);
        }
        start("country-mode: whitelist\nallowed-countries: []\n", DATA);
        // An empty allowed-countries list admits no country, yet nortatec.bypass keeps Ann from
        // being kicked.
        assertFalse(run("join Ann 81.198.1.2 nortatec.bypass").contains("kicked"));
    }

    @Test
    void actionsPunishAsConfigured() throws Exception {
        String blocked = "ip-mode: blacklist\nip-blacklist: ['81.198.1.2']\n";
        start(blocked + "actions:\n  ip-block: warn\n", DATA);
        // The warning is the last line, so warn does not kick.
        assertTrue(run("join Ann 81.198.1.2").endsWith("[to Ann] [NortaTec] You have been warned.\n"));
        start(blocked + "actions:\n  ip-block: ban\n", DATA);
        assertTrue(run("join Ann 81.198.1.2").contains("Banned Ann for good: IP blocked\nAnn was kicked: IP blocked"));
        // Another address is refused too, as the server's ban is on the name.
        assertTrue(run("join Ann 81.198.9.9").contains("Ann is banned: IP blocked"));
        start(blocked + "actions:\n  ip-block: ban\npunishment:\n  duration: 30\n", DATA);
        // With a duration the ban gets an expiry, printed after "until" instead of "for good".
        assertTrue(run("join Ann 81.198.1.2").contains("Banned Ann until"));
        assertTrue(run("join Ann 81.198.9.9").contains("Ann is banned until"));
        start(blocked + "actions:\n  ip-block: jail\n", DATA);
        assertTrue(run("join Ann 81.198.1.2").contains("kicked: An error occurred. Please contact an administrator."));
    }

    @Test
    void discordGetsAnEmbedForPunishmentsAndReloads() throws Exception {
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        HttpServer discord = DiscordWebhookServer.start(0, new PrintStream(posted, true));
        // A port that is listened on but never answered, like a webhook that hangs.
        ServerSocket silent = new ServerSocket(0);
        start("ip-mode: blacklist\nip-blacklist: ['81.198.1.2']\ndiscord-webhook-urls: ['', 'http://localhost:"
                + discord.getAddress().getPort() + "/webhook', 'http://localhost:" + silent.getLocalPort() + "/']\n"
                + "discord-embed:\n  title: Geo\n  color: '255'\n", DATA);
        // A webhook that never answers doesn't hold up the join
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> run("join Ann 81.198.1.2"));
        // Waits for "field", the last line of the embed, then requires the whole post to match
        // exactly, so only one embed arrived.
        assertTrue(waitFor(posted, "field").equals("embed: Geo (color 255)\n  Player Ann was kick for: IP blocked (Type: ip-block)\n"
                + "  footer: Player: Ann\n  field Restriction Type: ip-block\n"), posted.toString());
        run("georestrict reload");
        assertTrue(waitFor(posted, "via command").endsWith("  [NortaTec] Config reloaded via command by CONSOLE\n"));
        discord.stop(0);
        silent.close();
    }
}
