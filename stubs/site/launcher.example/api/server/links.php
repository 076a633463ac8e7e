{"success": true, "discord": "https://discord.gg/welrifen", "whatsapp": "https://chat.whatsapp.com/WelriFenGrupo"}
