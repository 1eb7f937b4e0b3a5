#!/usr/bin/env bash
# Stand-in for the alert script that mails the team: appends the alert's subject ($VAR1) and body
# ($VAR2) to a mailbox file, where it can be read back.
MAILBOX=/tmp/coversheet-alerts.mbox
{
    echo "Subject: $VAR1"
    echo
    echo "$VAR2"
    echo
} >>"$MAILBOX"
