<wml><card title="Stored news"><p>This page was stored in the phone by the backup service.</p></card></wml>
