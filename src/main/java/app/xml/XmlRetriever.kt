package app.xml

import breadcrumbs.Breadcrumb
import config.ClientConfig
import http.HttpResult
import log.Logger
import kotlinx.coroutines.CancellationException

class XmlRetriever(
  val clientConfig: ClientConfig,
) {
  var fallback: XmlSource? = null

  suspend fun getXml(vastUri: String?): String {
    var xml = ""
    try {
      // With no fallback source, an empty result is used, so an empty string is returned.
      val result = fallback?.fetch(vastUri) ?: HttpResult.empty()
      if (result.raw.isSuccessful()) {
        xml = result.body.toString()
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.error("Had error while trying to fetch xml data.")
    }
    // Recorded even after a failed or throwing fetch; a cancellation of the caller's job goes on
    // to the caller instead.
    ClientConfig.record(clientConfig, Breadcrumb("XMLRetriever.getXml", "getXml: " + vastUri))
    return xml
  }
}
