/*
 * Maps a string source type to the loader that reads that kind of source. The file, asset and
 * network types get a new loader on each call, while the raw type always gets the single shared
 * RawStringLoader object. Both methods choose by type alone.
 */
package app.localization

import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.language.LocalizedStringsLoader

class StringLoaderFactory {
    companion object {
        fun createLoader(gamebaseStringSourceType: GamebaseStringSourceType): LocalizedStringsLoader {
            // Used as an expression without an else branch, this when must cover every source
            // type, so adding a type means adding a branch here.
            return when (gamebaseStringSourceType) {
                GamebaseStringSourceType.FILE -> FileStringLoader()
                GamebaseStringSourceType.ASSET -> AssetStringLoader()
                GamebaseStringSourceType.NETWORK -> NetworkStringLoader()
                GamebaseStringSourceType.RAW -> RawStringLoader
            }
        }

        fun createLoaderForPair(gamebaseStringSourcePair: Pair<GamebaseStringSourceType, String>): LocalizedStringsLoader {
            // Only the pair's type is used; its string value plays no part in choosing the loader.
            return when (gamebaseStringSourcePair.first) {
                GamebaseStringSourceType.FILE -> FileStringLoader()
                GamebaseStringSourceType.ASSET -> AssetStringLoader()
                GamebaseStringSourceType.NETWORK -> NetworkStringLoader()
                GamebaseStringSourceType.RAW -> RawStringLoader
            }
        }
    }

}
