/*
 * Checks WatchWords.text: English and Chinese hits, Korean for an unknown or upper-case language
 * code, and the key itself for an unknown key.
 */
package app.galtatix.galtatix.watch

import org.junit.Assert.assertEquals
import org.junit.Test

class WatchWordsTest {
  @Test fun fallsBackToKoreanThenToTheKey() {
    assertEquals(listOf("Turn left", "向左转", "왼쪽으로 가세요", "왼쪽으로 가세요", "nope"), listOf(
      WatchWords.text("left", "en"), WatchWords.text("left", "zh"), WatchWords.text("left", "fr"), WatchWords.text("left", "EN"), WatchWords.text("nope", "en"),
    ))
    assertEquals(listOf("휴대전화에서 GALTATIX를 열어 주세요", "Open GALTATIX on your phone", "请在手机上打开 GALTATIX"), listOf("ko", "en", "zh").map { WatchWords.text("openPhone", it) })
  }
}
