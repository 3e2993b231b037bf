/*
 * Checks the Storage Info page at nav position 2 with three volumes: internal storage in MB, a
 * half-used sd card in GB, and an ext_sd with no blocks, whose layout is hidden.
 */
package com.galnovan.droidtaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import org.junit.Test;

public class StorageInfoTest extends AppOnDevice {

	private int progress(int barId) {
		return ((ProgressBar) activity.findViewById(barId)).getProgress();
	}

	@Test
	public void showsInternalStorageInMbAndTheCardsInGbHidingACardWithNoSpace() throws Exception {
		// At 4096 bytes a block, data is 10240 MB with 2621440 − 655360 = 1966080 blocks used,
		// which is 7680 MB or 75%. The sdcard's 2097152 blocks are 8.00 GB, half of them used.
		start("storage.data.blocks=2621440", "storage.data.available=655360",
				"storage.sdcard.blocks=2097152", "storage.sdcard.available=1048576",
				"storage.ext_sd.blocks=0", "storage.ext_sd.available=0");
		tap(2);

		assertFalse(shown(R.id.storageInfoProgressBar));
		assertTrue(shown(R.id.storageInfoLayout));
		assertEquals("Used: 7680 / 10240 MB", text(R.id.internalStorageUsage));
		assertEquals(75, progress(R.id.internalStorageProgressBar));
		assertTrue(shown(R.id.externalSdCardStorageLayout));
		assertEquals("Used: 4.00 / 8.00 GB", text(R.id.externalSdCardStorageUsage));
		assertEquals(50, progress(R.id.externalSdCardStorageProgressBar));
		// A card with zero blocks is hidden rather than shown as empty.
		assertFalse(shown(R.id.externalExtSdCardStorageLayout));
	}
}
