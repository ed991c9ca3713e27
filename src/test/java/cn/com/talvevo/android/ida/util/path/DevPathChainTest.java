/*
 * Exercises DevPathChainImpl. Writers store a device ID, then readers added in order are asked for
 * it. Every target directory comes from PKIConstant settings pointed into a temporary folder.
 */
package cn.com.talvevo.android.ida.util.path;

import static org.junit.Assert.*;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevPathChainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Registers the internal writer before the PKI writer. writeIDPATH runs before any reader is
	 * added, so reading sees only what writing left on disk.
	 */
	static String writeThenRead(String id, IDevPath... readers) {
		DevPathChainImpl chain = new DevPathChainImpl();
		chain.addWriteDev(new WriteInternalDevPath(id));
		chain.addWriteDev(new WritePkiDevPath(id));
		chain.writeIDPATH();
		for (IDevPath r : readers)
			chain.add(r);
		return chain.getDevIDPath();
	}

	@Test
	public void writtenIdIsReadBackWithMaskedCopy() throws Exception {
		File jit = new File(tmp.getRoot(), "jit");
		PKIConstant.setDevidPath(tmp.getRoot() + "/dev");
		PKIConstant.setJitModelAppPath(jit.getPath());
		PKIConstant.setSdkexternalPath(tmp.getRoot().getPath());
		assertEquals("ID-42", writeThenRead("ID-42", new DefDevPath(), new PkiDevPath()));
		// The JIT directory must not exist, which shows writing stopped once the first writer
		// succeeded.
		assertFalse("the first writer did it", jit.exists());
		String mask = Files.readString(new File(tmp.getRoot(), "jitmodel.md").toPath());
		// The copy beside the SDK path is expected to be non-empty and not to hold the ID in plain
		// text.
		assertFalse(mask.isEmpty() || mask.contains("ID-42"));
	}

	@Test
	public void failedWriteAndMissingFilePassToTheNext() throws Exception {
		// A path under a regular file cannot be created, so the first writer fails and the ID must
		// still be read back through a later reader.
		PKIConstant.setDevidPath(tmp.newFile() + "/sub"); // a file's child cannot be made
		PKIConstant.setJitModelAppPath(tmp.getRoot().getPath());
		PKIConstant.setSdkexternalPath(null);
		assertEquals("ID-7", writeThenRead("ID-7", new InternalDevPath(), new JITDevPath(), new PkiDevPath()));
		// With only the JIT reader and nothing written for it, the chain answers "".
		assertEquals("", writeThenRead("x", new JITDevPath()));
	}
}
