// Build tool (Java SE, not game code): writes the data packs the game reads from the jar root.
// Run from the project root: java src/build/PackGen.java <outDir>
// Reads src/build/texts.txt and src/build/models.txt; writes l0_0 (texts), r1 (sounds), r2 and r3
// (animation models), r25 (palette list) and p (app texts, none).
// Pack format (MainCanvas.loadResourceFile / readResourcePart): int file length, int count,
// count absolute int offsets, then the entries; an entry ends where the next one starts.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Every pack is written whole in memory and then to its file, replacing any file already there.
 */
public class PackGen {
    static final Path SOURCE = Paths.get("src", "build");
    static final int SOUND_COUNT = 15;      // ids 1|0 .. 1|14
    static final int PALETTE_LIST = 3;      // r25 entry 3: palette ids, none
    static final int[] COLOURS = {
        0xE04040, 0xE08030, 0xE0D030, 0x80D040, 0x30B050, 0x30C0A0,
        0x30A0E0, 0x4060E0, 0x8050E0, 0xC040C0, 0xE04090, 0x909090
    };

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        Files.createDirectories(out);
        writePack(out.resolve("l0_0"), texts());
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < SOUND_COUNT; i++) {
            sounds.add(silentMidi());
        }
        writePack(out.resolve("r1"), sounds);
        TreeMap<Integer, TreeMap<Integer, int[]>> models = modelTable();
        // One pack file per pack number found in models.txt, named r plus that number, written in
        // ascending order.
        for (int pack : models.keySet()) {
            writePack(out.resolve("r" + pack), models(pack, models.get(pack)));
        }
        List<byte[]> palettes = new ArrayList<>();
        // Entries 0 to PALETTE_LIST inclusive, four in all, all empty, so that entry 3 exists.
        for (int i = 0; i <= PALETTE_LIST; i++) {
            palettes.add(new byte[0]);
        }
        writePack(out.resolve("r25"), palettes);
        // MainCanvas.loadTexts reads p as (byte index, UTF text) pairs up to its end: none here
        Files.write(out.resolve("p"), new byte[0]);
    }

    static void writePack(Path file, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Entries start after the header: two ints plus one offset per entry. For example, 15
        // sounds put the first entry at 8 + 60 = 68.
        int offset = 8 + 4 * entries.size();
        // The stored length counts the header too, so it equals the file's size.
        int length = offset;
        for (byte[] entry : entries) {
            length += entry.length;
        }
        data.writeInt(length);
        data.writeInt(entries.size());
        // Offsets are absolute from the start of the file and grow by each entry's size, so an
        // empty entry shares its offset with the next one.
        for (byte[] entry : entries) {
            data.writeInt(offset);
            offset += entry.length;
        }
        for (byte[] entry : entries) {
            data.write(entry);
        }
        Files.write(file, bytes.toByteArray());
    }

    // texts.txt: "<id><TAB><text>"; each entry is written with writeUTF, missing ids stay empty (read as null)
    static List<byte[]> texts() throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(SOURCE.resolve("texts.txt"), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped; every other line needs a decimal
            // id followed by a tab.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A repeated id keeps the text of its later line.
            texts.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1));
        }
        List<byte[]> entries = new ArrayList<>();
        // Every id from 0 to the largest gets an entry, so an entry's index is its id; texts.txt
        // needs at least one entry or lastKey throws.
        for (int id = 0; id <= texts.lastKey(); id++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (texts.containsKey(id)) {
                // writeUTF puts a two-byte length in front and fails on a text longer than 65535
                // encoded bytes.
                new DataOutputStream(bytes).writeUTF(texts.get(id));
            }
            entries.add(bytes.toByteArray());
        }
        return entries;
    }

    // a type 0 MIDI file whose one track holds only a tempo and, two seconds later, its end
    static byte[] silentMidi() {
        // Division is 96 ticks per quarter note and the tempo is 0x07A120 = 500000 microseconds
        // per quarter. The end-of-track delta 0x83 0x00 is 384 ticks, four quarters, two seconds.
        // The track length 12 counts the bytes that follow it.
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte)0xFF, 0x51, 3, 0x07, (byte)0xA1, 0x20,
            (byte)0x83, 0x00, (byte)0xFF, 0x2F, 0
        };
    }

    // models.txt rows: "pack|list parts ms width height origin use..."; value {parts, ms, width, height, origin}
    static TreeMap<Integer, TreeMap<Integer, int[]>> modelTable() throws IOException {
        TreeMap<Integer, TreeMap<Integer, int[]>> table = new TreeMap<>();
        for (String line : Files.readAllLines(SOURCE.resolve("models.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Fields after the sixth are ignored.
            String[] fields = line.trim().split("\\s+");
            String[] id = fields[0].split("\\|");
            int[] model = {
                Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), fields[5].charAt(0)
            };
            // Pack numbers come out in ascending order because the table is a TreeMap.
            TreeMap<Integer, int[]> pack = table.computeIfAbsent(Integer.parseInt(id[0]), k -> new TreeMap<>());
            // For example, "2|0-3,7" fills indices 0 to 3 and 7 of pack 2, and a range without a
            // dash is one index. All of them share one int array, and a later row replaces earlier
            // ones at the same index.
            for (String range : id[1].split(",")) {
                String[] ends = range.split("-");
                int last = Integer.parseInt(ends[ends.length - 1]);
                for (int index = Integer.parseInt(ends[0]); index <= last; index++) {
                    pack.put(index, model);
                }
            }
        }
        return table;
    }

    static List<byte[]> models(int pack, TreeMap<Integer, int[]> table) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // Indices must run from 0 without gaps, since a missing one leaves model null here.
        for (int index = 0; index <= table.lastKey(); index++) {
            int[] model = table.get(index);
            // The colour cycles through the 12 COLOURS. For example, pack 3 index 2 uses (10 + 3)
            // % 12 = 1, which is 0xE08030.
            entries.add(model(model[0], model[1], model[2], model[3], (char)model[4],
                COLOURS[(index * 5 + pack) % COLOURS.length]));
        }
        return entries;
    }

    // Sprite2 format with flags 3 (16-bit coordinates and durations): header, part refs, durations,
    // no tracks, then per part a SpriteFrame: anchor id 0 at the origin and one fillRect (command type 2)
    static byte[] model(int parts, int ms, int width, int height, char origin, int colour) throws IOException {
        // 't' puts the origin at the top left, 'c' at the centre and 'b' at the bottom centre; any
        // other letter puts it at the top centre.
        int originX = origin == 't' ? 0 : width / 2;
        int originY = origin == 'c' ? height / 2 : origin == 'b' ? height : 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(3);
        // parts must fit in a byte, 0 to 255.
        data.writeByte(parts);
        data.writeBoolean(false);           // looping
        data.writeBoolean(false);           // absolute time
        data.writeShort(originX);
        data.writeShort(originY);
        data.writeShort(width);
        data.writeShort(height);
        data.writeByte(0);
        for (int part = 0; part < parts; part++) {
            data.writeByte(255);            // the part has its own frame data
        }
        for (int part = 0; part < parts; part++) {
            data.writeShort(ms);
        }
        data.writeBoolean(false);           // no tracks
        for (int part = 0; part < parts; part++) {
            data.writeShort(0);
            data.writeShort(0);
            data.writeByte(1);              // one anchor: id 0 at the origin
            data.writeByte(0);
            data.writeShort(0);
            data.writeShort(0);
            data.writeShort(0);
            data.writeShort(0);
            data.writeShort(1);             // one command: filled rectangle
            data.writeByte(2);
            // Odd parts get half brightness: each channel halves, so 0xE04040 becomes 0x702020,
            // and the mask keeps a channel's low bit out of the next one. Alpha is always opaque.
            data.writeInt(0xFF000000 | (part % 2 == 0 ? colour : (colour >> 1) & 0x7F7F7F));
            // The rectangle starts at minus the origin, so with the anchor at the origin it covers
            // the whole width by height box.
            data.writeShort(-originX);
            data.writeShort(-originY);
            data.writeShort(width);
            data.writeShort(height);
        }
        return bytes.toByteArray();
    }
}
