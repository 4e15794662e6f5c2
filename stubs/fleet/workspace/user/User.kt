// Stand-in for the workspace's user middleware: in-process calls carry no user.
package fleet.workspace.user

import fleet.rpc.server.RpcExecutorMiddleware

object UserInjectorRpcExecutorMiddleware : RpcExecutorMiddleware
