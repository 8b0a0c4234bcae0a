#!/bin/sh
# Runs the DPRO Updater (com.ralnoro.dpro.updater.Updater) in a DPRO install:
#   updater.sh <install dir> [Updater options]
# The provider starts it this way from the copy of its install that it has
# just made (CopyDPROInstall_contract.xml), passing that copy as the first
# argument.  The Updater runs in that directory: it reads its Config and runs
# its Contract/updater/UpdateDPROInstall_contract.xml.
#
# Classpath: $DPRO_CLASSPATH when set (a provider started with
# DeploymentTesterServer.sh passes its own on), else the build's jars next to
# the install this script lies in: <install>/../target/dpro-2.2.jar and
# <install>/../target/lib/*.  A copy in a temporary folder has no jars next
# to it, so the provider that starts it must have DPRO_CLASSPATH set.

if [ $# -lt 1 ]; then
    echo "usage: $0 <install dir> [Updater options]" >&2
    exit 2
fi
runDir=$1
shift

if [ -z "$DPRO_CLASSPATH" ]; then
    scriptDir=$(cd "$(dirname "$0")" && pwd)
    target=$scriptDir/../../../target
    DPRO_CLASSPATH="$target/dpro-2.2.jar:$target/lib/*"
fi

cd "$runDir" || exit 8
exec java -cp "$DPRO_CLASSPATH" com.ralnoro.dpro.updater.Updater "$@"
