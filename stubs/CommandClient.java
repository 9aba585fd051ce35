package stubs;

import com.taldatra.psm.log.generator.util.CommandObj;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Stand-in for the console that commands the agent, not the real one: it sends one CommandObj to the command port
 * on 127.0.0.1 and prints the answer.
 *
 *   java -cp target/psm-agent.jar stubs/CommandClient.java PORT TYPE [VALUE]
 */
public class CommandClient {

	public static String send(int port, String type, String value) throws IOException {
		CommandObj command = new CommandObj();
		command.setCommandType(type);
		command.setCommandValue(value);
		try (Socket sock = new Socket("127.0.0.1", port)) {
			sock.setSoTimeout(10000);
			ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
			out.writeObject(command);
			out.flush();
			return new String(sock.getInputStream().readAllBytes());
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println(send(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null));
	}
}
