// Stand-in for BlueCove's javax.microedition.io.Connector (its Android build, which knows the
// app's btgoep:// URLs, is served by no registry): a btgoep:// URL goes to the Android stack
// stand-in, com.intel.bluetooth.BluetoothStackAndroid; any other URL to BlueCove's own connector.
// The stack is loaded by name through the calling thread's class loader, the app's, as BlueCove
// loads its stacks, since a javax class may be loaded apart from the app and its android classes.
package javax.microedition.io;

import com.intel.bluetooth.MicroeditionConnector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Connector {

	public static Connection open(String name) throws IOException {
		if (!name.startsWith("btgoep://")) {
			return MicroeditionConnector.open(name);
		}
		try {
			return (Connection) Class.forName("com.intel.bluetooth.BluetoothStackAndroid", true,
					Thread.currentThread().getContextClassLoader()).getMethod("open", String.class).invoke(null, name);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
}
