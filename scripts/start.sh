#!/usr/bin/env bash
# Starts the app under Robolectric as a phone would (src/host/java/club/melrobex/host/AppLauncher.java)
# and prints each screen it reaches; the PNGs go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dsurefire.printSummary=false 2>&1 | grep -v 'beyond type entryCount'
