/*
 * Stand-in for the streaming server, to try the app on this machine. It listens on 127.0.0.1,
 * accepts the connection packets of the device names given on its command line and refuses
 * others, then prints a line for each DFP packet it receives until the app disconnects.
 *
 * Its answer to a connection packet is a connection packet (message type 2) whose payload is
 * empty when it accepts the device, and the reason when it refuses it.
 *
 * Run: java stubs/server/DfpServer.java [port, default 9091] DEVICE_NAME...
 */

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DfpServer {

    private static final int HEADER_LENGTH = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9091;
        List<String> devices = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : new ArrayList<String>();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            print("Listening on 127.0.0.1:" + port + ", accepting " + devices);
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket, devices);
                } catch (EOFException e) {
                    print("Disconnected");
                } catch (IOException e) {
                    print("Disconnected: " + e.getMessage());
                }
            }
        }
    }

    private static void serve(Socket socket, List<String> devices) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        while (true) {
            in.readInt(); // id
            int size = in.readInt();
            in.readByte(); // protocol
            int messageType = in.readByte();
            byte[] body = new byte[size - HEADER_LENGTH];
            in.readFully(body);
            ByteBuffer buffer = ByteBuffer.wrap(body);
            if (messageType == 2) {
                String device = readDeviceName(buffer);
                String refusal = devices.contains(device) ? "" : "Unknown device " + device;
                print("Connection device=" + device + (refusal.isEmpty() ? " accepted" : " refused"));
                byte[] reason = refusal.getBytes(StandardCharsets.US_ASCII);
                out.writeInt(0);
                out.writeInt(HEADER_LENGTH + reason.length);
                out.writeByte(1);
                out.writeByte(2);
                out.write(reason);
                out.flush();
                if (!refusal.isEmpty()) {
                    return;
                }
            } else if (messageType == 3) {
                print("DeviceData " + new String(body, StandardCharsets.US_ASCII));
            } else {
                String device = readDeviceName(buffer);
                int mediaType = buffer.get();
                int frameType = buffer.getShort();
                int frameSize = buffer.getInt();
                print("Data device=" + device + " media=" + mediaType + " frame=" + frameType + " size=" + frameSize
                        + (mediaType == 2 ? " nal=" + nalTypes(buffer) : " adts=" + isAdts(buffer)));
            }
        }
    }

    private static String readDeviceName(ByteBuffer buffer) {
        int length = buffer.get();
        byte[] name = new byte[32];
        buffer.get(name);
        return new String(name, 0, length, StandardCharsets.US_ASCII);
    }

    /**
     * The types of the H.264 NAL units that follow each start code of the frame.
     */
    private static List<Integer> nalTypes(ByteBuffer frame) {
        List<Integer> types = new ArrayList<>();
        for (int i = frame.position(); i + 3 < frame.limit(); i++) {
            if (frame.get(i) == 0 && frame.get(i + 1) == 0 && frame.get(i + 2) == 1) {
                types.add(frame.get(i + 3) & 0x1F);
            }
        }
        return types;
    }

    private static boolean isAdts(ByteBuffer frame) {
        return frame.remaining() >= 7 && (frame.get(frame.position()) & 0xFF) == 0xFF
                && (frame.get(frame.position() + 1) & 0xF0) == 0xF0;
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
