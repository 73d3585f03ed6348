// Stand-in for a holder of a web socket client whose token and url can be updated.
package web

class WebSocketClient(var url: String) {
  var token: String? = null

  fun update(token: String?, url: String) {
    this.token = token
    this.url = url
  }
}

class WebSocketHolder(var client: WebSocketClient?)
