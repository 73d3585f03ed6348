// Stand-in for a worker's "retry" result.
package worker

class RetryResult
