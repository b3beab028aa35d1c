package pl.garlero.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import pl.garlero.sdk.ServerForms.Action;
import pl.garlero.sdk.ServerForms.Event;
import pl.garlero.sdk.ServerForms.Field;
import pl.garlero.sdk.ServerForms.Form;

class ServerFormsTest {
  private static byte[] write(Form form, int revision, int previous, boolean preserve)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ServerForms.write(new DataOutputStream(bytes), form, revision, previous, preserve);
    return bytes.toByteArray();
  }

  private static DataInputStream in(byte[] bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  private static String text(DataInputStream in) throws IOException {
    return ServerForms.read(in, 512);
  }

  /** A valid form with one action, holding the given fields. */
  private static Form form(Field... fields) {
    Form form = new Form("f", "Title", false).action(new Action("ok", "OK"));
    for (Field field : fields) form.field(field);
    return form;
  }

  private static void refused(Form form) {
    assertThrows(IllegalArgumentException.class, () -> write(form, 1, 0, false));
  }

  private static Map<String, String> options(int count) {
    Map<String, String> options = new LinkedHashMap<>();
    for (int index = 0; index < count; index++) options.put("o" + index, "Option " + index);
    return options;
  }

  /** A client message: form id, sequence, action or reason, then key/value pairs. */
  private static byte[] message(String formId, int sequence, String actionOrReason, String... pairs)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    ServerForms.string(out, formId);
    out.writeInt(sequence);
    ServerForms.string(out, actionOrReason);
    out.writeShort(pairs.length / 2);
    for (String value : pairs) ServerForms.string(out, value);
    return bytes.toByteArray();
  }

  private static void refused(byte[] message, int type, int retained) {
    assertThrows(IOException.class, () -> ServerForms.read(in(message), type, retained));
  }

  @Test
  void composedOptionsAreCopiedInTheCallersOrder() {
    Map<String, String> colours = new LinkedHashMap<>();
    colours.put("z", "Zinc");
    colours.put("a", "Amber");
    Field select = Field.select("colour", "Colour", "z", colours);
    colours.remove("z");
    assertEquals(List.of("z", "a"), new ArrayList<>(select.options.keySet()));
    assertThrows(UnsupportedOperationException.class, () -> select.options.put("b", "Blue"));
  }

  @Test
  void writesFirstShowInWireOrder() throws IOException {
    Map<String, String> colours = new LinkedHashMap<>();
    colours.put("z", "Zinc");
    colours.put("a", "Amber");
    Form form =
        new Form("f.1", "Title", true)
            .description("Desc")
            .error("Err")
            .ttl(300)
            .field(Field.text("name", "Name", "", 3, 16).hint("Hint").error("Bad").required())
            .field(Field.number("age", "Age", 18, 0, 120, 2).readonly())
            .field(Field.toggle("news", "News", true))
            .field(Field.select("colour", "Colour", "a", colours))
            .field(Field.slider("vol", "Volume", 50, -50, 100, 10).required().readonly())
            .field(Field.label("note", "Note", "Body"))
            .action(new Action("save", "Save").closeAfterSend())
            .action(new Action("reset", "Reset").withoutValidation().confirm("Sure?"));
    DataInputStream in = in(write(form, 1, 0, false));
    assertEquals("f.1", text(in));
    assertEquals(300, in.readShort());
    assertTrue(in.readBoolean());
    assertEquals(List.of("Title", "Desc", "Err"), List.of(text(in), text(in), text(in)));
    assertEquals(6, in.readByte());
    List<String> fields = new ArrayList<>();
    for (int index = 0; index < 6; index++) {
      StringBuilder field = new StringBuilder(text(in));
      field.append('|').append(in.readByte());
      field.append('|').append(text(in)).append('|').append(text(in)).append('|').append(text(in));
      field.append('|').append(in.readByte()).append('|').append(text(in));
      field.append('|').append(in.readInt()).append('|').append(in.readInt());
      field.append('|').append(in.readInt());
      for (int count = in.readByte(); count > 0; count--) {
        field.append('|').append(text(in)).append('=').append(text(in));
      }
      fields.add(field.toString());
    }
    assertEquals(
        List.of(
            "name|0|Name|Hint|Bad|1||3|16|1",
            "age|1|Age|||2|18|0|120|2",
            "news|2|News|||0|true|0|0|0",
            "colour|3|Colour|||0|a|0|0|0|z=Zinc|a=Amber",
            "vol|4|Volume|||3|50|-50|100|10",
            "note|5|Note|||0|Body|0|0|0"),
        fields);
    assertEquals(2, in.readByte());
    assertEquals(List.of("save", "Save"), List.of(text(in), text(in)));
    assertEquals(3, in.readByte());
    assertEquals("", text(in));
    assertEquals(List.of("reset", "Reset"), List.of(text(in), text(in)));
    assertEquals(0, in.readByte());
    assertEquals("Sure?", text(in));
    assertEquals(0, in.available());
  }

  @Test
  void writesRevisionWithPreviousAndPreserveAfterTheId() throws IOException {
    Form form = form(Field.toggle("t", "Toggle", false));
    byte[] first = write(form, 1, 0, false);
    byte[] revised = write(form, 3, 2, true);
    DataInputStream in = in(revised);
    assertEquals("f", text(in));
    assertEquals(2, in.readInt());
    assertTrue(in.readBoolean());
    // After the id, the int and the flag, the rest is the first show's layout.
    assertArrayEquals(
        Arrays.copyOfRange(first, 3, first.length), Arrays.copyOfRange(revised, 8, revised.length));
    assertEquals(0, write(form, 3, 2, false)[7]);
  }

  @Test
  void refusesBadIds() {
    refused(new Form("bad id", "Title", false).action(new Action("ok", "OK")));
    refused(form(Field.toggle("", "Toggle", false)));
    refused(form().action(new Action("x".repeat(65), "Go")));
    refused(form(Field.select("s", "Select", "", Map.of("bad key", "Bad"))));
    assertDoesNotThrow(() -> write(form(Field.toggle("A-z_0.9:x", "Toggle", false)), 1, 0, false));
  }

  @Test
  void formLimitsAndRevisions() throws IOException {
    refused(form().ttl(0));
    refused(form().ttl(601));
    write(form().ttl(1), 1, 0, false);
    write(form().ttl(600), 1, 0, false);
    Form fields = form();
    for (int index = 0; index < 24; index++) fields.field(Field.toggle("t" + index, "T", false));
    write(fields, 1, 0, false);
    refused(fields.field(Field.toggle("t24", "T", false)));
    refused(new Form("f", "Title", false));
    Form actions = form().action(new Action("a", "A")).action(new Action("b", "B"));
    write(actions.action(new Action("c", "C")), 1, 0, false);
    refused(actions.action(new Action("d", "D")));
    Form form = form();
    assertThrows(IllegalArgumentException.class, () -> write(form, 0, 0, false));
    assertThrows(IllegalArgumentException.class, () -> write(form, 1, -1, false));
    assertThrows(IllegalArgumentException.class, () -> write(form, 2, 2, true));
  }

  @Test
  void fieldRulesOfEachType() throws IOException {
    write(form(Field.text("t", "T", "", 3, 10), Field.text("u", "U", "abc", 3, 128)), 1, 0, false);
    refused(form(Field.text("t", "T", "ab", 3, 10)));
    refused(form(Field.text("t", "T", "x".repeat(11), 3, 10)));
    refused(form(Field.text("t", "T", "", -1, 10)));
    refused(form(Field.text("t", "T", "", 5, 4)));
    refused(form(Field.text("t", "T", "", 0, 0)));
    refused(form(Field.text("t", "T", "", 0, 129)));

    Field slider = Field.slider("s", "S", -1_000_000, -1_000_000, 1_000_000, 1);
    write(form(Field.number("n", "N", 5, 0, 10, 5), slider), 1, 0, false);
    refused(form(Field.number("n", "N", 3, 0, 10, 5)));
    refused(form(Field.slider("s", "S", 3, 0, 10, 5)));
    refused(form(Field.number("n", "N", 0, 0, 9, 5)));
    refused(form(Field.number("n", "N", 11, 0, 10, 1)));
    refused(form(Field.number("n", "N", -1, 0, 10, 1)));
    refused(form(Field.number("n", "N", 0, -1_000_001, 0, 1)));
    refused(form(Field.number("n", "N", 0, 0, 1_000_001, 1)));
    refused(form(Field.number("n", "N", 0, 1, 0, 1)));
    refused(form(Field.number("n", "N", 0, 0, 10, 0)));
    refused(form(Field.number("n", "N", 0, 0, 0, 1_000_001)));

    write(form(Field.select("s", "S", "", options(64))), 1, 0, false);
    refused(form(Field.select("s", "S", "", options(0))));
    refused(form(Field.select("s", "S", "", options(65))));
    refused(form(Field.select("s", "S", "nope", options(2))));
    refused(form(Field.select("s", "S", "", Map.of("o", " "))));
  }

  @Test
  void optionsAreCappedAt128AcrossFields() throws IOException {
    Form form = form(Field.select("a", "A", "", options(64)), Field.select("b", "B", "", options(64)));
    write(form, 1, 0, false);
    refused(form.field(Field.select("c", "C", "", options(1))));
  }

  @Test
  void duplicateIdsWithinEachList() throws IOException {
    refused(form(Field.toggle("x", "X", false), Field.toggle("x", "Y", true)));
    refused(form().action(new Action("ok", "Again")));
    write(form(Field.toggle("ok", "Same id as the action", false)), 1, 0, false);
  }

  @Test
  void textRules() throws IOException {
    for (String bad :
        new String[] {" ", "a§b", "a\u0007", "a\u0085", "a\u2028", "a\u2029", "a\u202A", "a\u202E",
          "a\u2066", "a\u2069", "a\uD83D", "\uD83Da", "a\uDE00", "x".repeat(65)}) {
      refused(new Form("f", bad, false).action(new Action("ok", "OK")));
    }
    refused(form().description("x".repeat(513)));
    refused(form().error("x".repeat(129)));
    refused(form().action(new Action("a", "x".repeat(25))));
    refused(form(Field.label("l", "L", "x".repeat(129))));
    write(new Form("f", "Smile \uD83D\uDE00", false).action(new Action("ok", "OK")), 1, 0, false);
  }

  @Test
  void readsSubmittedAction() throws IOException {
    Event event = ServerForms.read(in(message("f", 7, "save", "b", "2", "a", "1")), 84, 2);
    assertEquals("f", event.formId);
    assertEquals(7, event.sequence);
    assertEquals("save", event.action);
    assertEquals("", event.reason);
    assertEquals(List.of("b", "a"), new ArrayList<>(event.values.keySet()));
    assertEquals(List.of("2", "1"), new ArrayList<>(event.values.values()));
    assertEquals(2, event.revision);
    assertFalse(event.closed());
  }

  @Test
  void readsClose() throws IOException {
    Event event = ServerForms.read(in(message("f", 0, "cancelled")), 85, 2);
    assertEquals("cancelled", event.reason);
    assertEquals("", event.action);
    assertTrue(event.values.isEmpty());
    assertTrue(event.closed());
  }

  @Test
  void refusesMalformedEventHeader() throws IOException {
    refused(message("bad id", 1, "save"), 84, 1);
    refused(message("f", 1, "save"), 84, 0);
    refused(message("f", 0, "save"), 84, 1);
    refused(message("f", -1, "cancelled"), 85, 1);
    refused(message("f", 1, "bad action"), 84, 1);
    refused(message("f", 1, "bored"), 85, 1);
    refused(message("f", 1, "cancelled", "a", "1"), 85, 1);
  }

  @Test
  void refusesMalformedValues() throws IOException {
    String[] pairs = new String[50];
    for (int index = 0; index < 25; index++) {
      pairs[2 * index] = "k" + index;
      pairs[2 * index + 1] = "v";
    }
    ServerForms.read(in(message("f", 1, "save", Arrays.copyOf(pairs, 48))), 84, 1);
    refused(message("f", 1, "save", pairs), 84, 1);
    refused(message("f", 1, "save", "a", "1", "a", "2"), 84, 1);
    refused(message("f", 1, "save", "bad key", "1"), 84, 1);
    refused(message("f", 1, "save", "a", "x".repeat(129)), 84, 1);
    refused(message("f", 1, "save", "a", "a\u2028"), 84, 1);
  }

  @Test
  void refusesMalformedWire() throws IOException {
    refused(message("x".repeat(65), 1, "save"), 84, 1);
    byte[] malformed = message("f", 1, "save", "a", "1");
    malformed[malformed.length - 1] = (byte) 0xFF;
    refused(malformed, 84, 1);
    byte[] trailing = message("f", 1, "save");
    refused(Arrays.copyOf(trailing, trailing.length + 1), 84, 1);
  }
}
