/*
 * Tests MinnanoEmojiHistoryDao on a plain Robolectric application. The history is ordered newest
 * first by update time. A reused emoji id moves to the front but keeps its first title, path and
 * image. The list is capped at MAX_COUNT by dropping the oldest entry, and an entry with a missing
 * field is rejected by the database.
 */
package jp.torsanex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.List;

import jp.torsanex.xml.MinnanoEmojiFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * みんなの絵文字の履歴: 新しい順、使い直しは先頭へ、上限を超えたら古いものから消す、欠けた項目は入れない.
 */
@RunWith(RobolectricTestRunner.class)
public class MinnanoEmojiHistoryDaoTest {

	/**
	 * Each test starts with an empty history, and the size assertions rely on that.
	 */
	private final MinnanoEmojiHistoryDao dao = new MinnanoEmojiHistoryDao(RuntimeEnvironment.getApplication());

	private static MinnanoEmojiFeed feed(int id, String title) {
		MinnanoEmojiFeed dto = new MinnanoEmojiFeed();
		dto.id = Integer.toString(id);
		dto.amebaId = "bob";
		dto.path = "/img/" + id + ".png";
		dto.title = title;
		return dto;
	}

	/**
	 * A solid 8x8 bitmap, so the pixel at (4, 4) shows which colour was stored.
	 */
	private static Bitmap image(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** 更新日時 (ミリ秒) が並ぶように少し待って入れる */
	private void use(MinnanoEmojiFeed dto, Bitmap bitmap) throws InterruptedException {
		// Without the pause, two inserts could share a millisecond and their order would not be
		// fixed.
		Thread.sleep(2);
		dao.insertOrUpdate(dto, bitmap);
	}

	@Test
	public void keepsNewestFirstAndMovesAReusedEmojiToTheFront() throws Exception {
		use(feed(1, "a"), image(Color.RED));
		use(feed(2, "b"), image(Color.GREEN));
		// Reusing id 1 with title "a2" and a blue image still gives two rows with id 1 first. The
		// title stays "a" and the stored pixel stays red, so a reuse refreshes only the time.
		use(feed(1, "a2"), image(Color.BLUE));
		List<MinnanoEmojiFeed> list = dao.selectAll();
		assertEquals(2, list.size());
		assertEquals("1", list.get(0).id);
		assertEquals("a", list.get(0).title);
		assertEquals("/img/1.png", list.get(0).path);
		assertEquals("2", list.get(1).id);
		// The lookup takes the full image URL, that is, the stored path joined to the emoji host;
		// an id that was never stored gives null.
		byte[] stored = dao.selectBitmapByURL("http://emoji.ameba.jp/img/1.png");
		assertEquals(Color.RED, BitmapFactory.decodeByteArray(stored, 0, stored.length).getPixel(4, 4));
		assertNull(dao.selectBitmapByURL("http://emoji.ameba.jp/img/3.png"));
	}

	@Test
	public void dropsTheOldestPastTheLimit() throws Exception {
		Bitmap bitmap = image(Color.RED);
		// Inserting MAX_COUNT + 1 distinct ids puts the newest id at the front and drops id 1, so
		// the last row is "2".
		for (int i = 1; i <= MinnanoEmojiHistoryDao.MAX_COUNT + 1; i++) {
			use(feed(i, "e" + i), bitmap);
		}
		List<MinnanoEmojiFeed> list = dao.selectAll();
		assertEquals(MinnanoEmojiHistoryDao.MAX_COUNT, list.size());
		assertEquals(Integer.toString(MinnanoEmojiHistoryDao.MAX_COUNT + 1), list.get(0).id);
		assertEquals("2", list.get(list.size() - 1).id);
	}

	@Test
	public void emojiWithoutTitleIsNotStored() throws Exception {
		try {
			// A null title breaks a NOT NULL constraint. The exception comes straight out of
			// insertOrUpdate, and no row is left behind.
			use(feed(1, null), image(Color.RED));
			fail();
		} catch (SQLiteConstraintException expected) {
			// 履歴の列は全て NOT NULL
		}
		assertEquals(0, dao.selectAll().size());
	}
}
