/*
 * Tests the web API layer against the test server from AppTestBase. It covers hot, latest,
 * category, subcategory and keyword lookups, and UpdateData syncing the category and book lists
 * into settings. Other tests check the expiry rules, the listen and download history upload, each
 * Caller cache type, and Helper's repair of cut-off JSON. Several tests stop the server midway to
 * prove that an answer comes from local state.
 */
package com.valmetor.ting.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmetor.lib.analysis.SendUserStatistics;
import com.valmetor.ting.AppTestBase;
import com.valmetor.ting.MoguConstant;
import com.valmetor.ting.api.Book;
import com.valmetor.ting.api.Category;
import com.valmetor.ting.api.WSError;
import com.valmetor.ting.api.util.Caller;
import com.valmetor.ting.api.util.UpdateData;
import com.valmetor.ting.util.Helper;
import com.valmetor.ting.util.SettingsHelper;

import org.junit.Test;

public class MoguTingGetApiImplTest extends AppTestBase {
	private MoguTingGetApiImpl api = new MoguTingGetApiImpl();

	private static String names(Book[] books) {
		// Joins names with a trailing comma: books A and B give "A,B,", and an empty array gives
		// "".
		StringBuilder sb = new StringBuilder();
		for (Book book : books) {
			sb.append(book.Name).append(',');
		}
		return sb.toString();
	}

	@Test
	public void hottestBooksComeByDownloadCount() throws Exception {
		Book[] books = api.getHottestBooks();
		assertEquals(10, books.length);
		assertEquals("茶馆闲话", books[0].Name);
		// Hot books come ordered by DownloadCount, highest first.
		assertEquals(7600, books[0].DownloadCount);
		assertEquals("chaguan", books[0].URICode);
		assertEquals("古城旧梦", books[1].Name);
	}

	@Test
	public void latestBooksComeNewestFirst() throws Exception {
		Book[] books = api.getLatestBooks();
		assertEquals(1010, books[0].ID);
		assertEquals(1001, books[9].ID);
	}

	@Test
	public void categoryBooksComeFromTheServerBeforeAnySync() throws Exception {
		// No list has been synced yet, so this lookup must go to the server.
		assertEquals("团队管理十讲,市场营销入门,", names(api.getBooksByCategoryID("1601")));
	}

	@Test
	public void subCategoriesOfAMainCategory() throws Exception {
		Category[] categories = api.getSubCategories("1");
		assertEquals(2, categories.length);
		assertEquals(101, categories[0].getId());
		assertEquals("武侠小说", categories[0].getName());
		assertEquals("更新日期： 2012-05-02", categories[0].getUpdate());
		assertEquals(2, categories[0].getCount());
	}

	@Test
	public void searchByChineseKeywordMatchesNameAuthorAndReader() throws Exception {
		assertEquals("青峰剑影,大漠孤烟,", names(api.searchBooksByKeyWords("周明远")));
		assertEquals("森林里的小熊,", names(api.searchBooksByKeyWords("小熊")));
		assertEquals(0, api.searchBooksByKeyWords("不存在").length);
	}

	@Test
	public void syncStoresBothListsAndTheApiFiltersThemWithoutTheServer() throws Exception {
		// The sync runs in the background; both last-modify times being set marks both lists as
		// stored.
		UpdateData.getAllCategoriesJsonString();
		waitFor(() -> SettingsHelper.getStringSettings(MoguConstant.SETTINGS_ALLBOOKS_LAST_MODIFY_TIME).length() > 0
				&& SettingsHelper.getStringSettings(MoguConstant.SETTINGS_CATEGORY_LAST_MODIFY_TIME).length() > 0);
		assertTrue(SettingsHelper.getStringSettings(MoguConstant.SETTINGS_CATEGORY_JSONSTRING).contains("长篇评书"));

		// With the server stopped, the category and subcategory lookups can only be answered from
		// the stored JSON.
		server.stop();
		assertEquals("青峰剑影,大漠孤烟,", names(api.getBooksByCategoryID("101")));
		assertEquals("长篇评书", api.getSubCategories("14")[0].getName());
	}

	@Test
	public void syncFetchesAgainOnlyOnceTheCopyHasExpired() throws Exception {
		long now = System.currentTimeMillis();
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_CATEGORY_JSONSTRING, "[]");
		// The category copy is one hour old, and the book copy is 1000 ms past
		// TOTAL_DATA_CACHE_EXPIRED_TIME; only the book list is fetched again, so it grows past
		// "[]" while the categories stay "[]".
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_CATEGORY_LAST_MODIFY_TIME, Long.toString(now - 3600000));
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_ALLBOOKS_JSONSTRING, "[]");
		SettingsHelper.setStringSettings(MoguConstant.SETTINGS_ALLBOOKS_LAST_MODIFY_TIME,
				Long.toString(now - MoguConstant.TOTAL_DATA_CACHE_EXPIRED_TIME - 1000));

		UpdateData.getAllCategoriesJsonString();
		waitFor(() -> SettingsHelper.getStringSettings(MoguConstant.SETTINGS_ALLBOOKS_JSONSTRING).length() > 2);
		assertEquals("[]", SettingsHelper.getStringSettings(MoguConstant.SETTINGS_CATEGORY_JSONSTRING));
	}

	@Test
	public void historyUploadClearsTheHistoryOnlyWhenTheServerTakesIt() throws Exception {
		// Each id is appended with "|": 1001 then 1004 gives "1001|1004|".
		SendUserStatistics.updateListenHistory(1001);
		SendUserStatistics.updateListenHistory(1004);
		SendUserStatistics.updateDownloadHistory(1005);

		SendUserStatistics.sendUserUseHistory();
		// The upload is asynchronous; both histories empty only after the server accepts them.
		waitFor(() -> SettingsHelper.getStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY).isEmpty()
				&& SettingsHelper.getStringSettings(MoguConstant.SETTINGS_DOWNLOAD_HISTORY).isEmpty());
		assertEquals("1001|1004|", server.statistics().get(0).get("HL"));
		assertEquals("1005|", server.statistics().get(0).get("HD"));

		server.stop();
		SendUserStatistics.updateListenHistory(1002);
		SendUserStatistics.sendUserUseHistory();
		// There is nothing to wait for when the upload fails, so after 500 ms the unsent history
		// must still be there.
		Thread.sleep(500);
		assertEquals("1002|", SettingsHelper.getStringSettings(MoguConstant.SETTINGS_LISTEN_HISTORY));
	}

	@Test
	public void eachCacheAnswersWithinItsLifetimeWithoutTheServer() throws Exception {
		String url = MoguConstant.getResourceUrl();
		int[] types = { Caller.CACHE_TYPE_Memory, Caller.CACHE_TYPE_File, Caller.CACHE_TYPE_SharedPreferences };
		String[] answers = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			// Each cache type first fetches the same query from the server and keeps the answer
			// for 60000 ms.
			answers[i] = Caller.doGet(url, "m=s&q=%E8%8C%B6", types[i], 60000);
			assertTrue(answers[i].contains("茶馆闲话"));
		}
		server.stop();
		for (int i = 0; i < types.length; i++) {
			// Within the lifetime, the cached answer comes back with the server stopped; a
			// lifetime of 0 counts as expired, so the call goes to the stopped server and throws
			// WSError.
			assertEquals(answers[i], Caller.doGet(url, "m=s&q=%E8%8C%B6", types[i], 60000));
			try {
				Caller.doGet(url, "m=s&q=%E8%8C%B6", types[i], 0);
				fail("an expired entry must go to the server");
			} catch (WSError expected) {
			}
		}
	}

	@Test
	public void formattedJsonKeepsTheCompleteObjectsOfACutOffAnswer() {
		// The cut-off third object is dropped and the complete ones are kept; with no complete
		// object, or empty input, the result is "[]".
		assertEquals("[{\"ID\":1},{\"ID\":2}]", Helper.getFormattedJsonString("[{\"ID\":1},{\"ID\":2},{\"ID\":"));
		assertEquals("[]", Helper.getFormattedJsonString("[{\"ID\":1"));
		assertEquals("[]", Helper.getFormattedJsonString(""));
	}
}
