/*
 * Checks, piece by piece, the rules behind the game's jobs. These are resource decoding, text
 * layout, sprite offsets, music handover, mesh upload, track sampling and scenery, race judging,
 * score-table order and the two-layer score encoding. Most tests build the object under test
 * directly from the running game. finishedRacesAreJudgedByGoalAndMedalRules instead loads a real
 * quick race and forces its end through finish, which writes the canvas and car fields by
 * reflection and waits for the result screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.VertexBuffer;

import org.junit.Test;

/**
 * The rules the jobs rest on: resource reading, text, sprites, music, the track spline and its
 * scenery, meshes, race goals and medals, score tables, the score code.
 */
public class RulesTest extends GameTest {

    @Test
    public void dataReaderReadsTheResourceFormats() throws Exception {
        // Shows the big-endian layout: ff fe reads as short -2, the next four bytes as one int,
        // and the length 0, 2 followed by 'O', 'K' as the string "OK".
        DataReader numbers = new DataReader(new byte[] {(byte) 0xff, (byte) 0xfe, 0x12, 0x34, 0x56, 0x78, 0, 2, 'O', 'K'});
        assertEquals(-2, numbers.readShort());
        assertEquals(0x12345678, numbers.readInt());
        assertEquals("OK", numbers.readString());
        // Equal position and limit prove that no byte is left unread.
        assertEquals(numbers.limit, numbers.position);

        DataReader colours = game.loadData("C");
        for (int i = 0; i < 29; i++) {
            colours.readInt();
        }
        // Reading exactly 29 ints (116 bytes) must end on the limit, so C holds no more and no
        // less.
        assertEquals("C holds the 29 values boot reads", colours.limit, colours.position);

        DataReader font = game.loadData("FS");
        // After a 2-byte header, entries are pairs: a character code, then a byte read and dropped
        // by the loop's update step. The loop stops at the first -1.
        font.skip(2);
        int glyphs = 0;
        for (int code; (code = font.readByte()) != -1; font.readByte()) {
            glyphs += code >= 0x21 && code <= 0x7e ? 1 : 0;
        }
        // Printable ASCII without the space runs from 0x21 to 0x7e, which is 0x7e - 0x20 = 94
        // codes.
        assertEquals("a glyph for every printable ASCII character", 0x7e - 0x20, glyphs);

        DataReader texts = game.loadData("T_EN");
        // The mask reads the count as unsigned, so a count byte of 206 gives 206 rather than -50,
        // which is needed for the check below.
        int count = texts.readByte() & 0xff;
        for (int i = 0; i < count; i++) {
            // Each text entry has 3 bytes ahead of its string.
            texts.skip(3);
            assertNotNull(texts.readString());
        }
        assertTrue("texts up to id 205", count > 205);
        assertEquals(texts.limit, texts.position);
    }

    @Test
    public void justifiedTextSpreadsOverItsWidth() throws Exception {
        // Screens 0 to 3 are first walked to the main menu; later screens are left as they are.
        if (game.screen <= 3) {
            toMainMenu();
        }
        Graphics g = Image.createImage(240, 40).getGraphics();
        game.drawText(g, "ABC", 0, 0, 0, 0, 3, 20);
        // drawText leaves its clip on g. Its x must be the width of "AB", measured with the third
        // argument true, plus the 20 given as the last argument, which is where the last glyph
        // starts.
        assertEquals("the last glyph's column", game.textWidth("AB", 0, true) + 20, g.getClipX());
    }

    @Test
    public void spriteFramesAreFoundAfterAGradientTriangle() throws Exception {
        SpriteAnimation sprites = new SpriteAnimation(game);
        // load gets null as its second argument; frame 1's offsets are then read through
        // getOffsetX and getOffsetY.
        sprites.load("GRADIENT", null);
        assertEquals("frame 1 after the triangle's end colour", 0x102, sprites.getOffsetX(1));
        assertEquals(0x304, sprites.getOffsetY(1));
    }

    @Test
    public void musicStartsAgainAfterAStoppedPlayer() throws Exception {
        MidiPlayer first = game.loadMusic("MWON");
        MidiPlayer second = game.loadMusic("MLOST");
        first.play(1);
        first.stop();
        second.play(1);
        // The second player must take over game.midi even though the first one was stopped
        // beforehand.
        assertSame(second, game.midi);
        // Releasing the player keeps it from sounding into later tests.
        second.stopAndRelease();
    }

    @Test
    public void meshUploadsEveryTriangle() throws Exception {
        TriangleMesh mesh = new TriangleMesh(2, null, -1, 1, false, false, true);
        // Each corner takes four values: x, y, z and a colour. The first triangle is all colour 0,
        // and the second ends with z 99 and colour 0x112233.
        mesh.addColoredTriangle(1, 2, 3, 0, 4, 5, 6, 0, 7, 8, 9, 0);
        mesh.addColoredTriangle(1, 2, 3, 0, 4, 5, 6, 0, 7, 8, 99, 0x112233);
        mesh.upload();
        VertexBuffer buffer = (VertexBuffer) of(mesh, "vertexBuffer");
        // With three shorts per corner, the sixth corner holds indices 15 to 17, so index 17 is
        // its z, 99.
        assertEquals("the second triangle's last corner", 99, ((short[]) of(buffer.getPositions(null), "shorts"))[17]);
        // With four colour bytes per corner, index 20 starts the sixth corner, whose first byte is
        // 0x11 from 0x112233.
        assertEquals("and its colour", 0x11, ((byte[]) of(buffer.getColors(), "bytes"))[20]);
    }

    @Test
    public void trackSetSamplesTheTrackEvenlyAndPlacesScenery() throws Exception {
        TrackSet empty = new TrackSet(game);
        assertEquals("safe before a track is loaded", 0, empty.getPoint(5)[0]);
        // The minimap is built from x, y, length triples, so a request for 10 entries gives 30
        // ints even with no track.
        assertEquals(30, empty.buildMinimap(40, 10).length);

        RaceRenderer renderer = new RaceRenderer(game);
        // loadTrack is private, so it is called through reflection, with track 3 and false.
        java.lang.reflect.Method load = RaceRenderer.class.getDeclaredMethod("loadTrack", int.class, boolean.class);
        load.setAccessible(true);
        load.invoke(renderer, Integer.valueOf(3), Boolean.FALSE);
        TrackSet track = (TrackSet) of(renderer, "trackSet");
        byte[] segments = (byte[]) of(renderer, "trackData");
        for (int j = 0; j < segments.length / 13; j++) {
            // Segments are 13 bytes each. Only an odd segment whose byte 0 (the value driveOneLap
            // steers by) lies within -4..4 and whose byte 5 is -1 may hold an obstacle in bytes 6
            // and 7.
            if ((j & 1) == 0 || Math.abs(segments[j * 13]) >= 5 || segments[j * 13 + 5] != -1) {
                assertEquals("no roadside obstacle on segment " + j, -1, segments[j * 13 + 6]);
                assertEquals(-1, segments[j * 13 + 7]);
            }
        }

        track.dimensions = 2;
        int[] next = {1000, -400};
        int[] tangent = {30, -7};
        // computeEnd steps back from next by tangent times 5: 1000 - 150 = 850 and -400 + 35 =
        // -365.
        assertArrayEquals("the segment ends on next", new int[] {1000 - 30 * 5, -400 + 7 * 5}, track.computeEnd(next, tangent, 5));
        assertArrayEquals("no steps, no tangent", new int[] {0, 0}, track.computeTangent(new int[] {0, 0}, next, 0));

        track.reset(100);
        int shortest = Integer.MAX_VALUE;
        int longest = 0;
        int[] previous = track.getPoint(0);
        for (int i = 1; i < 100; i++) {
            int[] point = track.getPoint(i);
            int dx = point[0] - previous[0];
            int dy = point[1] - previous[1];
            int step = (int) Math.sqrt(dx * dx + dy * dy);
            shortest = Math.min(shortest, step);
            longest = Math.max(longest, step);
            previous = point;
        }
        // Steps between neighbouring samples must stay within twice the shortest plus 2; a
        // shortest step of 10 allows up to 22.
        assertTrue("evenly spaced samples: " + shortest + ".." + longest, longest <= shortest * 2 + 2);

        int[] map = track.buildMinimap(44, 70);
        int total = 0;
        for (int i = 0; i < map.length; i += 3) {
            // Every point must fit in the 44 by 44 map, and each length must be positive.
            assertTrue(map[i] >= 0 && map[i] <= 44 && map[i + 1] >= 0 && map[i + 1] <= 44);
            assertTrue("lengths above 0", map[i + 2] > 0);
            total += map[i + 2];
        }
        // The segment lengths must sum to exactly trackLength, so the polyline closes on its
        // start.
        assertEquals("the closed polyline covers the track", track.trackLength, total);
    }

    @Test
    public void finishedRacesAreJudgedByGoalAndMedalRules() throws Exception {
        toMainMenu();
        startQuickRace();
        // getStat(20, 0) serves as the last place: option 13 passes at last - 1 and fails at last,
        // which also sets finishedLast.
        int last = game.decoder.getStat(20, 0);
        assertFalse("third or better, came fourth", finish(52, 3, 0, 4, 0));
        assertTrue("a goal that always passes", finish(52, 13, 0, last - 1, 0));
        assertFalse("unless last", finish(52, 13, 0, last, 0));
        assertTrue(((Boolean) field("finishedLast")).booleanValue());

        int tokens = game.settings[23];
        assertTrue("event 9: 30 pickups of 40, 30, 10", finish(53, 7, 9, 1, 30));
        assertEquals("silver", 2, ((Number) field("medal")).intValue());
        // The 30 pickups are added on top of the value that settings[23] held before.
        assertEquals("pickups are tokens", tokens + 30, game.settings[23]);
        assertFalse("gold pickups, but last", finish(53, 7, 9, last, 45));
        assertTrue(((Boolean) field("finishedLast")).booleanValue());
        assertTrue("event 0: place 4 of 2, 3, 4", finish(53, 1, 0, 4, 0));
        assertEquals("bronze", 3, ((Number) field("medal")).intValue());
        // Under event 0's limits, place 4 still earns bronze, and place 5 earns nothing.
        assertFalse("place 5", finish(53, 1, 0, 5, 0));
    }

    /** Ends the loaded race with the player's place and pickups, as judged from a menu's cell. */
    static boolean finish(int menuMode, int option, int cursor, int place, int pickups) throws Exception {
        Object car = of(game.decoder, "car");
        // The player's slot comes from the canvas, because the car arrays are indexed by it.
        int player = ((Number) field("playerSlot")).intValue();
        set(game, "menuMode", menuMode);
        set(game, "currentOption", option);
        set(game, "cursor", cursor);
        ((int[]) of(car, "carState"))[player] = 2;
        ((int[]) of(car, "carRank"))[player] = place;
        ((int[]) of(car, "carAmmo"))[player] = pickups;
        // The place and pickups are written before phase and screen, so the game finds them ready
        // when it judges the end on screen 11.
        game.decoder.phaseTimer = 57;
        game.decoder.phase = 4;
        game.screen = 11;
        // Result screen 61 comes up once the forced end has been judged; success holds the
        // verdict.
        waitFor(61);
        return ((Boolean) field("success")).booleanValue();
    }

    @Test
    public void highScoresStayInOrder() throws Exception {
        for (int row = 0; row < 10; row++) {
            // Entries 10 to 19 are zeroed before the adds to table 1.
            game.highScores[10 + row] = 0;
        }
        assertEquals(0, game.addHighScore(500, "AAA", 1));
        assertEquals(0, game.addHighScore(900, "BBB", 1));
        assertEquals(1, game.addHighScore(700, "CCC", 1));
        // An equal score goes below the one already there, so DDD with 900 lands at row 1, under
        // BBB.
        assertEquals("after an equal score", 1, game.addHighScore(900, "DDD", 1));
        assertEquals("DDD", game.getHighScoreName(1, 1));
        assertEquals(500, game.getHighScore(3, 1));
        for (int i = 0; i < 6; i++) {
            game.addHighScore(1000 + i, "EEE", 1);
        }
        // After six scores from 1000 to 1005 the table is full, and its lowest is 500, so 100 gets
        // -1.
        assertEquals("too low for a full table", -1, game.addHighScore(100, "FFF", 1));
        // 600 pushes 500 out and takes row 9, which leaves 700 on row 8.
        assertEquals("the last row gives way", 9, game.addHighScore(600, "GGG", 1));
        assertEquals(700, game.getHighScore(8, 1));
    }

    @Test
    public void submittedScoresDecodeOnTheServer() {
        HttpFetcher fetcher = new HttpFetcher(game);
        String link = "p=1200&n=ACE&pn=&t=";
        // The link is encoded with buildKey inside the payload, and the whole payload is encoded
        // again with gameKey.
        String payload = "b=" + fetcher.config.buildName + "&d=" + HttpFetcher.encode(link, fetcher.config.buildKey);
        String sent = HttpFetcher.encode(payload, fetcher.config.gameKey);
        // Encoding emits two characters for each input character.
        assertEquals(2 * payload.length(), sent.length());
        // ScoreServer.decode must undo each layer with the matching key.
        assertEquals(payload, ScoreServer.decode(sent, fetcher.config.gameKey));
        assertEquals(link, ScoreServer.decode(HttpFetcher.encode(link, fetcher.config.buildKey), fetcher.config.buildKey));
    }
}
