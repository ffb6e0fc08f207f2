#!/usr/bin/env bash
# Starts the game example (standin.game.GameExample) as the game would start MusiMenu, with the stand-ins it needs:
# the Spotify + lyrics stand-in on 127.0.0.1:8900 and powershell.exe (stubs/bin) on PATH. Game directory: run/.
# Commands are read from standard input, one a line. Builds nothing: build first as the README says.
set -euo pipefail
cd "$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")/.."

export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
export PATH="$PWD/stubs/bin:$JAVA_HOME/bin:$PATH"
export MUSIMENU_MEDIA_SESSION="$PWD/run/media-session.properties"

for needed in stubs/target/classes stubs/target/classpath.txt target/musimenu-1.0.0.jar target/classpath.txt; do
    if [ ! -e "$needed" ]; then
        echo "$needed is missing; build first: mvn -q -f stubs/pom.xml install && mvn -q -DskipTests package" >&2
        exit 1
    fi
done
# The game loads the mod's jar, beside what the game itself supplies.
classpath="stubs/target/classes:$(cat stubs/target/classpath.txt):target/musimenu-1.0.0.jar:$(cat target/classpath.txt)"
mkdir -p run/config

port=8900
java -Djava.awt.headless=true -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" \
    standin.spotify.SpotifyStandIn "$port" run/spotify-standin-tokens.properties > run/spotify-standin.log 2>&1 &
standin=$!
trap 'kill "$standin" 2>/dev/null || true; wait "$standin" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    if ! kill -0 "$standin" 2>/dev/null; then
        echo "the Spotify stand-in did not start (port $port in use?):" >&2
        cat run/spotify-standin.log >&2
        exit 1
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        break
    fi
    sleep 0.1
done

standin_url="http://127.0.0.1:$port"
java -Djava.awt.headless=true -Djoml.nounsafe=true -Dfabric.gameDir=run \
    -Dmusimenu.spotify.accountsUrl="$standin_url" -Dmusimenu.spotify.apiUrl="$standin_url" \
    -Dmusimenu.lyrics.lrclibUrl="$standin_url" -Dmusimenu.lyrics.ttmlUrl="$standin_url" \
    -Dmusimenu.lyrics.musixmatchUrl="$standin_url" -Dmusimenu.lyrics.neteaseUrl="$standin_url" \
    -cp "$classpath" standin.game.GameExample
