/*
 * Builds a six-field, two-action form and encodes it twice with ServerForms.write: once as a first
 * show, then as revision 2 replacing revision 1. It prints each encoding's length and hex. It then
 * hand-encodes two client messages (form id, sequence, action or reason, pair count, key/value
 * strings) and decodes each with ServerForms.read, printing the resulting Event.
 */
package pl.garlero.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/** Plays the SDK class that calls the codec: writes one form twice, then reads two client events. */
public final class ServerFormsExample {
  public static void main(String[] args) throws IOException {
    // A LinkedHashMap keeps insertion order, so the select field's options are copied and written
    // as red then blue.
    Map<String, String> colours = new LinkedHashMap<>();
    colours.put("red", "Red");
    colours.put("blue", "Blue");
    ServerForms.Form form =
        new ServerForms.Form("profile", "Your profile", false)
            .description("Tell us about yourself")
            .ttl(300)
            .field(ServerForms.Field.text("name", "Name", "", 3, 16).hint("3 to 16 letters").required())
            .field(ServerForms.Field.number("age", "Age", 18, 0, 120, 1))
            .field(ServerForms.Field.toggle("news", "Newsletter", true))
            .field(ServerForms.Field.select("colour", "Colour", "red", colours))
            .field(ServerForms.Field.slider("volume", "Volume", 50, 0, 100, 10))
            .field(ServerForms.Field.label("note", "Note", "Saved when you submit").readonly())
            .action(new ServerForms.Action("save", "Save").closeAfterSend())
            .action(new ServerForms.Action("reset", "Reset").withoutValidation().confirm("Clear all?"));

    ByteArrayOutputStream first = new ByteArrayOutputStream();
    ServerForms.write(new DataOutputStream(first), form, 1, 0, false);
    print("revision 1, first show", first.toByteArray());
    ByteArrayOutputStream second = new ByteArrayOutputStream();
    // Because revision 2 replaces revision 1, the previous revision (int 1) and the preserve flag
    // are written right after the id, so this encoding is five bytes longer than the first.
    ServerForms.write(new DataOutputStream(second), form, 2, 1, true);
    print("revision 2, replacing 1 with preserve", second.toByteArray());

    // The client's side: a submit of the save action, then a close.
    ByteArrayOutputStream submit = new ByteArrayOutputStream();
    DataOutputStream client = new DataOutputStream(submit);
    ServerForms.string(client, "profile");
    // Sequence 1 is used because the tests show a type 84 message with sequence 0 is refused.
    client.writeInt(1);
    ServerForms.string(client, "save");
    // This count is the number of key/value pairs, so it is followed by four strings alternating
    // key and value.
    client.writeShort(2);
    ServerForms.string(client, "name");
    ServerForms.string(client, "Ada");
    ServerForms.string(client, "colour");
    ServerForms.string(client, "blue");
    show("type 84", submit.toByteArray(), 84);

    ByteArrayOutputStream close = new ByteArrayOutputStream();
    client = new DataOutputStream(close);
    ServerForms.string(client, "profile");
    client.writeInt(2);
    ServerForms.string(client, "cancelled");
    // A close carries no values, and the tests refuse a type 85 message with any pairs.
    client.writeShort(0);
    show("type 85", close.toByteArray(), 85);
  }

  private static void print(String name, byte[] bytes) {
    System.out.println(name + ": " + bytes.length + " bytes");
    System.out.println(HexFormat.of().formatHex(bytes));
  }

  private static void show(String name, byte[] bytes, int type) throws IOException {
    // The last argument comes back as event.revision, and the tests show read refuses a submit
    // when it is 0.
    ServerForms.Event event =
        ServerForms.read(new DataInputStream(new ByteArrayInputStream(bytes)), type, 2);
    System.out.println(name + ": form=" + event.formId + " sequence=" + event.sequence
        + " action=" + event.action + " reason=" + event.reason + " revision=" + event.revision
        + " values=" + event.values + " closed=" + event.closed());
  }
}
