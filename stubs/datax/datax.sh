#!/usr/bin/env bash
# Stands in for DataX, the data sync engine the host would start: it moves no data. It reads the
# job file given as its argument and prints what DataX would do with it.
set -euo pipefail
job="${1:?usage: datax.sh <job.json>}"
echo "DataX stand-in: job file $job"
plugins=$(grep -o '"name" *: *"[^"]*"' "$job" | sed 's/.*"\([^"]*\)"$/\1/' | tr '\n' ' ' || true)
echo "would run the job's reader and writer plug-ins: ${plugins:-none named}"
echo "job description:"
cat "$job"
echo
echo "DataX stand-in: done, no data moved"
