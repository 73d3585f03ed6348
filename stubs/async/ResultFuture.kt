// Stand-in for a worker's result future: a settable future.
package async

import futures.SettableFuture

class ResultFuture : SettableFuture()
