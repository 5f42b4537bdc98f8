/*
 * Backs up and restores one timestamp, the time of the first backup, under the key Date. onBackup
 * reads the previous state file. If that file holds no time, it sends the current time as a Date
 * entity, and either way it writes the time as the new state. onRestore reads the Date entity
 * back, saves it in the common_settings preferences and writes it as state.
 */
package jp.co.galsalia.PackeSave;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import app.daldelin.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BkAgent extends BackupAgent {
	public long lastBackupTime = 0L;

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);

		try {
			// When the old state is empty, as on a first backup, readLong throws and the field
			// keeps 0, which selects the entity branch.
			lastBackupTime = in.readLong();
			in.close();
		} catch (IOException e) {
			DebugLog.log(true, this, "onBackup IOException " + e);
		}

		try {
			// Example: an empty state leaves 0, so writeLong yields an 8-byte Date entity. A state
			// that holds an earlier time skips the entity entirely.
			if (lastBackupTime == 0) {
				ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
				DataOutputStream outWriter = new DataOutputStream(bufStream);
				lastBackupTime = System.currentTimeMillis();
				outWriter.writeLong(lastBackupTime);
				byte[] buffer = bufStream.toByteArray();
				int len = buffer.length;
				data.writeEntityHeader("Date", len);
				data.writeEntityData(buffer, len);
			}

			// The new state is written even when no entity is sent, because the framework hands it
			// back as oldState on the next backup.
			FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
			DataOutputStream out = new DataOutputStream(outstream);
			out.writeLong(lastBackupTime);
			out.close();
		} catch (IOException e) {
			DebugLog.log(true, this, "onBackup IOException2 " + e);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
		try {
			while (data.readNextHeader()) {
				String key = data.getKey();
				int dataSize = data.getDataSize();

				// Other keys are skipped so that the next readNextHeader call starts at the
				// following entity.
				if ("Date".equals(key)) {
					byte[] dataBuf = new byte[dataSize];
					data.readEntityData(dataBuf, 0, dataSize);
					ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
					DataInputStream inReader = new DataInputStream(baStream);
					lastBackupTime = inReader.readLong();
					inReader.close();

					SharedPreferences.Editor editor = getSharedPreferences("common_settings", Context.MODE_PRIVATE).edit();
					editor.putLong("_data0_", lastBackupTime);
					editor.apply();
				} else {
					data.skipEntityData();
				}
			}

			// Recording the restored time as state makes the next onBackup read a nonzero time and
			// send no new Date entity.
			FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
			DataOutputStream out = new DataOutputStream(outstream);
			out.writeLong(lastBackupTime);
			out.close();
		} catch (IOException e) {
			DebugLog.log(true, this, "onRestore IOException " + e);
		}
	}
}
