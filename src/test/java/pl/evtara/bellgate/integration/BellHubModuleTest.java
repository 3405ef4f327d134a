package pl.evtara.bellgate.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BellHubModuleTest {

    @TempDir
    File dir;

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private String hub(String args) throws Exception {
        List<String> out = host.run("hub " + args).stream().filter(l -> l.startsWith("[hub] ")).toList();
        assertEquals(1, out.size(), out.toString());
        return out.get(0).substring(6);
    }

    private void has(String args, String part) throws Exception {
        String text = hub(args);
        assertTrue(text.contains(part), text);
    }

    @Test
    void dashboardViewsAndActions() throws Exception {
        host = Host.start(dir);
        has("invoke account.add nick=Steve", "ok: Dodano Steve. Hasło: ");
        hub("invoke account.add nick=Ann discordId=42");
        assertEquals("ok: Hasło zmienione dla Steve.", hub("invoke account.setPassword player=Steve password=tajne1"));
        host.run("join Steve 5.6.7.8");
        host.run("cmd Steve login tajne1");
        assertTrue(host.run("hub dashboard").containsAll(List.of("[hub] Konta: 2 (gold)", "[hub] Język: EN (silver)")));

        has("view accounts limit=1 page=5", "\"page\":1,\"pages\":2,\"total\":2,\"accounts\":[{\"nick\":\"Steve\"");
        has("view accounts q=AN", "\"total\":1,\"accounts\":[{\"nick\":\"Ann\",\"status\":\"ACTIVE\"");
        has("view account player=steve", "\"knownIps\":[\"5.6.7.8\"],\"trustedIps\":[{\"ip\":\"5.6.7.8\"");
        has("view logs", "\"nick\":\"steve\",\"ip\":\"5.6.7.8\",\"event\":\"PASSWORD_OK\"");
        assertEquals("ok: Usunięto zaufane IP 5.6.7.8 dla Steve.", hub("invoke account.trustedIp.remove player=Steve ip=5.6.7.8"));
        assertEquals("ok: Wyczyszczono zaufane IP (0) dla Steve.", hub("invoke account.trustedIp.clear player=Steve"));

        assertEquals(List.of("[kick Steve] You have been banned from this server.", "[hub] ok: Zbanowano Steve (+ 1 IP)."),
                host.run("hub invoke account.ban player=Steve reason=\"spam bot\""));
        has("view blacklist", "{\"nick\":\"steve\",\"discordId\":\"\",\"reason\":\"spam bot\"");
        has("view ipbans", "{\"ip\":\"5.6.7.8\",\"relatedNick\":\"Steve\",\"reason\":\"account-ban:Steve\"");
        assertEquals("ok: Usunięto z blacklisty: Steve", hub("invoke blacklist.unban player=Steve"));
        assertEquals("ok: Odblokowano IP: 5.6.7.8", hub("invoke ipban.remove ip=5.6.7.8"));
        assertEquals("ok: Zablokowano IP: 8.8.8.8", hub("invoke ipban.add ip=8.8.8.8 reason=\"proxy\nvpn\""));
        has("view ipbans", "\"reason\":\"proxy\\u000avpn\"");
        assertEquals("ok: Zablokowano IP: 4.4.4.4", hub("invoke log.blockIp ip=4.4.4.4 nick=Ann"));
        assertEquals("ok: Usunięto konto: Ann", hub("invoke account.remove player=Ann"));
        has("view overview", "{\"accounts\":0,\"blacklist\":0,\"ipBans\":2,");

        hub("invoke settings.setBoolean key=gate.enabled enabled=off");
        hub("invoke settings.setInt key=auth.sessionMinutes value=0");
        hub("invoke settings.language value=pl");
        hub("invoke settings.reload");
        assertTrue(hub("view settings").matches("\\{\"language\":\"pl\",\"gateEnabled\":false,.*,\"sessionMinutes\":0,.*"));
        assertTrue(host.run("hub dashboard").contains("[hub] Język: PL (silver)"));
    }

    @Test
    void knownIpsAreNewestFirst() throws Exception {
        host = Host.start(dir);
        for (String ip : List.of("1.1.1.1", "2.2.2.2", "1.1.1.1")) {
            host.run("join Steve " + ip);
            host.run("wait 0.05");
        }
        hub("invoke account.add nick=Steve");
        has("view account player=Steve", "\"knownIps\":[\"1.1.1.1\",\"2.2.2.2\"]");
    }

    @Test
    void mistakesAreAnsweredWithErrors() throws Exception {
        host = Host.start(dir);
        hub("invoke account.add nick=Steve");
        hub("invoke ipban.add ip=1.1.1.1");
        for (String[] c : new String[][] {
                {"account.add nick=", "Podaj nick (3–16 znaków)."},
                {"account.add nick=St-eve", "Nieprawidłowy nick."},
                {"account.add nick=steve", "Konto już istnieje: steve"},
                {"account.setPassword player=Steve password=\" \"", "Podaj nick i hasło."},
                {"account.grantVip player=Steve days=7x", "Niepoprawna liczba."},
                {"account.revokeVip player=Nobody", "Nie znaleziono: Nobody"},
                {"account.trustedIp.remove player=Steve ip=9.9.9.9", "Brak zaufanego IP: 9.9.9.9"},
                {"blacklist.unban player=Steve", "Brak wpisu: Steve"},
                {"ipban.add ip=1.1.1.1", "IP już zablokowane: 1.1.1.1"},
                {"log.blockIp ip=", "Podaj IP."},
                {"settings.language value=de", "Język: pl lub en."},
                {"settings.setBoolean key=database.type enabled=true", "Nieobsługiwany klucz ustawienia."},
                {"settings.setInt key=auth.maxLoginAttempts value=21", "Wartość poza zakresem 1–20."},
                {"settings.setInt key=vip.days value=", "Podaj wartość."},
                {"no.such", "Nieznana akcja: no.such"}}) {
            assertEquals("error: " + c[1], hub("invoke " + c[0]));
        }
        assertEquals("{\"found\":false}", hub("view account player=Nobody"));
        assertEquals("{}", hub("view nothing"));
        has("view accounts page=x limit=0", "\"page\":0,\"pages\":1,\"total\":1,");
    }
}
