#!/bin/sh
# Starts or stops the DPRO provider server of the install this script lies in:
#   DeploymentTesterServer.sh start [provider options]
#   DeploymentTesterServer.sh stop
# start runs com.ralnoro.dpro.provider.ProviderImpl in the background, in the
# install folder, on port $DPRO_PORT (default 1099).  Its output goes to
# workspace/DeploymentTesterServer.out and its process id to
# workspace/DeploymentTesterServer.pid, which stop uses to end it.
# The Updater restarts the provider with "start".
#
# Classpath: $DPRO_CLASSPATH when set, else the build's jars next to the
# install: <install>/../target/dpro-2.2.jar and <install>/../target/lib/*.
# DPRO_CLASSPATH and DPRO_PORT are exported to the provider, which passes them
# on to the Updater (Admin/bin/updater.sh) when it installs updates.

scriptDir=$(cd "$(dirname "$0")" && pwd)
installDir=$(cd "$scriptDir/../.." && pwd)

if [ -z "$DPRO_CLASSPATH" ]; then
    DPRO_CLASSPATH="$installDir/../target/dpro-2.2.jar:$installDir/../target/lib/*"
fi
DPRO_PORT=${DPRO_PORT:-1099}
export DPRO_CLASSPATH DPRO_PORT

pidFile=$installDir/workspace/DeploymentTesterServer.pid

case "$1" in
start)
    shift
    cd "$installDir" || exit 1
    mkdir -p workspace
    nohup java -cp "$DPRO_CLASSPATH" com.ralnoro.dpro.provider.ProviderImpl "-p$DPRO_PORT" "$@" \
        > workspace/DeploymentTesterServer.out 2>&1 < /dev/null &
    echo $! > "$pidFile"
    ;;
stop)
    if [ ! -f "$pidFile" ]; then
        echo "$0: no provider process recorded in $pidFile" >&2
        exit 1
    fi
    kill "$(cat "$pidFile")" && rm -f "$pidFile"
    ;;
*)
    echo "usage: $0 start [provider options] | stop" >&2
    exit 1
    ;;
esac
