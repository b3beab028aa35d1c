/*
 * Builds, checks and serializes server-driven forms, and parses the events that come back for
 * them. Callers assemble a Form from Field and Action builders, then write validates ids, texts
 * and limits while it emits a length-prefixed binary layout, throwing IllegalArgumentException on
 * the first violation. read decodes an event body of type 84 or 85 into a read-only Event and
 * throws IOException on malformed, oversized or trailing input. The string/read pair share one
 * UTF-8 encoding with a two-byte length prefix, and key and text hold the id and plain-text rules
 * used on both paths.
 */
package pl.garlero.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServerForms {
  private ServerForms() {}

  /** Versioned server form. A field option key is both its stable ID and stored value. */
  public static final class Form {
    public final String id;
    public final String title;
    public final boolean panel;
    public String description = "";
    public String error = "";
    public int ttlSeconds = 120;
    public final List<Field> fields = new ArrayList<>();
    public final List<Action> actions = new ArrayList<>();

    /**
     * Nothing is checked here; ids, lengths and limits are enforced only when write serializes the
     * form.
     */
    public Form(String id, String title, boolean panel) {
      this.id = id;
      this.title = title;
      this.panel = panel;
    }

    public Form description(String value) {
      this.description = value;
      return this;
    }

    public Form error(String value) {
      this.error = value;
      return this;
    }

    public Form ttl(int seconds) {
      this.ttlSeconds = seconds;
      return this;
    }

    public Form field(Field value) {
      fields.add(value);
      return this;
    }

    public Form action(Action value) {
      actions.add(value);
      return this;
    }
  }

  /**
   * The factories fix type as 0 text, 1 number, 2 toggle, 3 select, 4 slider and 5 label, and
   * always store the default in initial as a string.
   */
  public static final class Field {
    public final String id;
    public final String label;
    public final int type;
    public final String initial;
    public final int min;
    public final int max;
    public final int step;
    public String hint = "";
    public String error = "";
    public boolean required;
    public boolean readonly;
    public final Map<String, String> options;

    private Field(
        String id,
        String label,
        int type,
        String initial,
        int min,
        int max,
        int step,
        Map<String, String> options) {
      this.id = id;
      this.label = label;
      this.type = type;
      this.initial = initial;
      this.min = min;
      this.max = max;
      this.step = step;
      // Copying into a LinkedHashMap keeps the caller's option order for serialization and
      // detaches the field from later changes to the caller's map.
      this.options =
          Collections.unmodifiableMap(
              new LinkedHashMap<>(options));
    }

    public Field hint(String value) {
      hint = value;
      return this;
    }

    public Field error(String value) {
      error = value;
      return this;
    }

    public Field required() {
      required = true;
      return this;
    }

    public Field readonly() {
      readonly = true;
      return this;
    }

    /**
     * For text fields min and max are character-length bounds on the entered value; step is fixed
     * at 1.
     */
    public static Field text(
        String id, String label, String initial, int min, int max) {
      return new Field(id, label, 0, initial, min, max, 1, Collections.emptyMap());
    }

    public static Field number(
        String id, String label, int initial, int min, int max, int step) {
      // initial is stored as a decimal string, and write parses it back with Integer.parseInt for
      // the range and step checks.
      return new Field(id, label, 1, Integer.toString(initial), min, max, step, Collections.emptyMap());
    }

    public static Field toggle(String id, String label, boolean initial) {
      return new Field(id, label, 2, Boolean.toString(initial), 0, 0, 0, Collections.emptyMap());
    }

    public static Field select(
        String id, String label, String initial, Map<String, String> options) {
      // initial must be empty or one of the option keys, and the map must hold 1 to 64 entries
      // when written.
      return new Field(id, label, 3, initial, 0, 0, 0, options);
    }

    public static Field slider(
        String id, String label, int initial, int min, int max, int step) {
      return new Field(id, label, 4, Integer.toString(initial), min, max, step, Collections.emptyMap());
    }

    public static Field label(String id, String label, String body) {
      // The body travels in initial, so it is limited to 128 characters like any other default.
      return new Field(id, label, 5, body, 0, 0, 0, Collections.emptyMap());
    }
  }

  public static final class Action {
    public final String id;
    public final String label;
    public boolean validate = true;
    public boolean closeAfterSend;
    public String confirmation = "";

    public Action(String id, String label) {
      this.id = id;
      this.label = label;
    }

    public Action confirm(String body) {
      confirmation = body;
      return this;
    }

    public Action withoutValidation() {
      validate = false;
      return this;
    }

    public Action closeAfterSend() {
      closeAfterSend = true;
      return this;
    }
  }

  /**
   * revision is not read from the stream; it is the retained value the caller passes to read.
   */
  public static final class Event {
    public final int revision;
    public final int sequence;
    public final String formId;
    public final String action;
    public final String reason;
    public final Map<String, String> values;

    private Event(
        int revision,
        int sequence,
        String formId,
        String action,
        String reason,
        Map<String, String> values) {
      this.revision = revision;
      this.sequence = sequence;
      this.formId = formId;
      this.action = action;
      this.reason = reason;
      this.values = Collections.unmodifiableMap(values);
    }

    /**
     * Only type 85 events get a non-empty reason, since every accepted close reason is a non-empty
     * word.
     */
    public boolean closed() {
      return !reason.isEmpty();
    }
  }

  static void write(
      DataOutputStream output,
      Form form,
      int revision,
      int previous,
      boolean preserve)
      throws IOException {
    // Requires 0 <= previous < revision; for example revision 3 with previous 2 passes, while
    // previous 3 is rejected. previous 0 means no earlier revision.
    if (revision <= 0 || previous < 0 || previous >= revision) {
      throw new IllegalArgumentException("Increasing positive revisions required");
    }
    key(form.id);
    text(form.title, 64, false);
    text(form.description, 512, true);
    text(form.error, 128, true);
    // TTL must lie in 1..600 seconds, and a form needs 1 to 4 actions and at most 24 fields.
    if (form.ttlSeconds < 1
        || form.ttlSeconds > 600
        || form.fields.size() > 24
        || form.actions.isEmpty()
        || form.actions.size() > 4) {
      throw new IllegalArgumentException("Form limits");
    }
    string(output, form.id);
    // No marker precedes these five bytes, so whether they appear in the layout depends only on
    // previous being non-zero.
    if (previous != 0) {
      output.writeInt(previous);
      output.writeBoolean(preserve);
    }
    output.writeShort(form.ttlSeconds);
    output.writeBoolean(form.panel);
    string(output, form.title);
    string(output, form.description);
    string(output, form.error);
    output.writeByte(form.fields.size());
    // The set is cleared before the actions, so field ids and action ids are checked for
    // uniqueness separately.
    Set<String> ids = new HashSet<>();
    int totalOptions = 0;
    for (Field field : form.fields) {
      // Each field is checked just before its bytes are written, so a failure on a later field
      // leaves earlier fields already in the output.
      key(field.id);
      if (!ids.add(field.id)) {
        throw new IllegalArgumentException("Duplicate field");
      }
      text(field.label, 64, false);
      text(field.hint, 128, true);
      text(field.error, 64, true);
      text(field.initial, 128, true);
      // Text needs 0 <= min <= max, max in 1..128 and a default no longer than max that, if
      // non-empty, meets min. Number and slider need bounds within ±1,000,000, step 1..1,000,000
      // dividing max-min, and a default on the grid: min 0, max 10, step 5 accepts 5 but rejects
      // 7, since (7-0)%5 is 2. Selects need 1..64 options and a default that is empty or an option
      // key.
      if (field.type == 0
          && (field.min < 0
              || field.min > field.max
              || field.max < 1
              || field.max > 128
              || field.initial.length() > field.max
              || (!field.initial.isEmpty() && field.initial.length() < field.min)) || (field.type == 1 || field.type == 4) && (field.min < -1_000_000 || field.max > 1_000_000 || field.min > field.max || field.step < 1 || field.step > 1_000_000 || (field.max - field.min) % field.step != 0 || Integer.parseInt(field.initial) < field.min || Integer.parseInt(field.initial) > field.max || (Integer.parseInt(field.initial) - field.min) % field.step != 0) || field.type == 3 && (field.options.isEmpty() || field.options.size() > 64 || (!field.initial.isEmpty() && !field.options.containsKey(field.initial)))) {
        throw new IllegalArgumentException("Field bounds/default");
      }
      // The total counts options across all fields: two selects of 64 reach 128 and pass, and one
      // more option fails.
      totalOptions += field.options.size();
      if (totalOptions > 128) {
        throw new IllegalArgumentException("Too many options");
      }
      string(output, field.id);
      output.writeByte(field.type);
      string(output, field.label);
      string(output, field.hint);
      string(output, field.error);
      // Bit 0 marks required and bit 1 readonly, so a field with both writes 3.
      output.writeByte((field.required ? 1 : 0) | (field.readonly ? 2 : 0));
      string(output, field.initial);
      output.writeInt(field.min);
      output.writeInt(field.max);
      output.writeInt(field.step);
      output.writeByte(field.options.size());
      for (Map.Entry<String, String> option : field.options.entrySet()) {
        // Option keys follow the same id pattern as fields, and option labels must be non-blank
        // and at most 64 characters.
        key(option.getKey());
        text(option.getValue(), 64, false);
        string(output, option.getKey());
        string(output, option.getValue());
      }
    }
    ids.clear();
    output.writeByte(form.actions.size());
    for (Action action : form.actions) {
      key(action.id);
      if (!ids.add(action.id)) {
        throw new IllegalArgumentException("Duplicate action");
      }
      text(action.label, 24, false);
      text(action.confirmation, 128, true);
      string(output, action.id);
      string(output, action.label);
      // Bit 0 is validate, on by default, and bit 1 closeAfterSend.
      output.writeByte(
          (action.validate ? 1 : 0) | (action.closeAfterSend ? 2 : 0));
      string(output, action.confirmation);
    }
  }

  // Type 84 carries a submitted action, type 85 a close reason.
  static Event read(DataInputStream input, int type, int retained)
      throws IOException {
    // Wire order is form id, sequence, action or reason, value count, then that many key/value
    // pairs.
    String formId = read(input, 64);
    int sequence = input.readInt();
    String actionOrReason = read(input, 64);
    int count = input.readUnsignedShort();
    // type 84 needs a positive sequence and a valid action id; type 85 needs zero values and one
    // of the eight listed reasons. Any other type gets only the shared checks and yields empty
    // action and reason.
    if (!validKey(formId)
        || retained <= 0
        || sequence < 0
        || (type == 84
            && (sequence == 0 || !validKey(actionOrReason)))
        || count > 24
        || (type == 85
            && (count != 0
                || !Arrays.asList(
                        "cancelled", "submitted", "server", "expired", "disabled",
                        "disconnected", "replaced", "unavailable")
                    .contains(actionOrReason)))) {
      throw new IOException("Event");
    }
    Map<String, String> values = new LinkedHashMap<>();
    for (int index = 0; index < count; index++) {
      String key = read(input, 64);
      // 512 bytes covers 128 UTF-16 units, because each unit takes at most three UTF-8 bytes.
      String value = read(input, 512);
      // put returns the earlier value for a repeated key, so duplicates are rejected.
      if (!validKey(key) || values.put(key, value) != null) {
        throw new IOException("Field");
      }
      try {
        text(value, 128, true);
      } catch (IllegalArgumentException cause) {
        // Wrapping keeps the text rule's IllegalArgumentException inside the single IOException
        // type this method throws for bad input.
        throw new IOException(cause);
      }
    }
    // Bytes still reported as available after the last value reject the event, so the body must
    // hold exactly these items.
    if (input.available() != 0) {
      throw new IOException("Trailing data");
    }
    return new Event(
        retained,
        sequence,
        formId,
        type == 84 ? actionOrReason : "",
        type == 85 ? actionOrReason : "",
        values);
  }

  static void string(DataOutputStream output, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    // Callers validate text before writing, so the byte length stays far below what the short
    // prefix can hold; a 512-character description is at most 1536 bytes.
    output.writeShort(bytes.length);
    output.write(bytes);
  }

  static String read(DataInputStream input, int limit) throws IOException {
    int length = input.readUnsignedShort();
    // limit counts bytes, not characters, and is checked before the buffer is allocated.
    if (length > limit) {
      throw new IOException("Length");
    }
    byte[] bytes = new byte[length];
    input.readFully(bytes);
    // With REPORT, malformed bytes raise CharacterCodingException, an IOException, instead of
    // being replaced.
    CharsetDecoder decoder =
        StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
    return decoder.decode(ByteBuffer.wrap(bytes)).toString();
  }

  static boolean validKey(String value) {
    // Ids are 1 to 64 characters from letters, digits, underscore, dot, colon and hyphen; matches
    // tests the whole string.
    return value != null && value.matches("[A-Za-z0-9_.:-]{1,64}");
  }

  static void key(String value) {
    if (!validKey(value)) throw new IllegalArgumentException("ID");
  }

  static void text(String value, int limit, boolean empty) {
    // limit counts UTF-16 units, and when empty is false the value must contain something besides
    // whitespace.
    if (value == null
        || value.length() > limit
        || (!empty && value.trim().isEmpty())) throw new IllegalArgumentException("Text length");
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      // Rejects control characters, the section sign, the Unicode line and paragraph separators,
      // and the bidirectional embedding, override and isolate characters.
      if (Character.isISOControl(current)
          || current == '§'
          || current == '\u2028'
          || current == '\u2029'
          || current >= '\u202A' && current <= '\u202E'
          || current >= '\u2066' && current <= '\u2069') {
        throw new IllegalArgumentException("Plain text required");
      }
      // A high surrogate must be followed by a low one, and both are consumed together; a lone low
      // surrogate is rejected.
      if (Character.isHighSurrogate(current)) {
        index++;
        if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
          throw new IllegalArgumentException("Surrogate");
        }
      } else if (Character.isLowSurrogate(current)) {
        throw new IllegalArgumentException("Surrogate");
      }
    }
  }
}
